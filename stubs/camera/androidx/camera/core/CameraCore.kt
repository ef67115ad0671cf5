/*
 * Stand-in for CameraX's core classes (androidx.camera.core), which can't be had here: the
 * camera is a device. Only the members that RollCallCameraActivity calls are here. Each lens
 * sees a plain 640x480 frame of its own colour.
 */
package androidx.camera.core

import android.graphics.Bitmap
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.util.concurrent.Executor

class CameraSelector private constructor(val frameColor: Int) {
    companion object {
        @JvmField val DEFAULT_FRONT_CAMERA = CameraSelector(0xFF2563EB.toInt())
        @JvmField val DEFAULT_BACK_CAMERA = CameraSelector(0xFFF59E0B.toInt())
    }
}

/** The lens and lifecycle owner that ProcessCameraProvider bound this to, or null when unbound. */
abstract class UseCase {
    internal var owner: LifecycleOwner? = null
    internal var lens: CameraSelector? = null

    internal open fun bind(owner: LifecycleOwner?, lens: CameraSelector?) {
        this.owner = owner; this.lens = lens
    }
}

class Preview private constructor() : UseCase() {
    /** Shows the frame that the bound lens sees. */
    fun interface SurfaceProvider { fun showFrame(color: Int) }

    private var surfaceProvider: SurfaceProvider? = null

    fun setSurfaceProvider(provider: SurfaceProvider?) { surfaceProvider = provider }

    override fun bind(owner: LifecycleOwner?, lens: CameraSelector?) {
        super.bind(owner, lens)
        if (lens != null) surfaceProvider?.showFrame(lens.frameColor)
    }

    class Builder { fun build() = Preview() }
}

class ImageCapture private constructor() : UseCase() {
    abstract class OnImageCapturedCallback {
        open fun onCaptureSuccess(image: ImageProxy) {}
        open fun onError(exception: ImageCaptureException) {}
    }

    /** JPEG-encodes the bound lens's frame while its camera is open, that is while the owner is started. */
    fun takePicture(executor: Executor, callback: OnImageCapturedCallback) {
        val lens = lens
        val error = when {
            lens == null -> "ImageCapture is not bound to a camera"
            !owner!!.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED) -> "the camera is closed"
            else -> null
        }
        if (error != null) return executor.execute { callback.onError(ImageCaptureException(error)) }
        val frame = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888).apply { eraseColor(lens!!.frameColor) }
        val jpeg = ByteArrayOutputStream().also { frame.compress(Bitmap.CompressFormat.JPEG, 90, it) }.toByteArray()
        executor.execute { callback.onCaptureSuccess(ImageProxy(jpeg)) }
    }

    class Builder {
        fun setCaptureMode(mode: Int) = this
        fun build() = ImageCapture()
    }

    companion object { const val CAPTURE_MODE_MINIMIZE_LATENCY = 1 }
}

class ImageCaptureException(message: String) : Exception(message)

/** A captured image: plane 0 holds its JPEG bytes. */
class ImageProxy(jpeg: ByteArray) : AutoCloseable {
    class PlaneProxy(val buffer: ByteBuffer)

    val planes = arrayOf(PlaneProxy(ByteBuffer.wrap(jpeg)))

    override fun close() {}
}
