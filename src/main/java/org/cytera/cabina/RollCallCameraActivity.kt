/*
 * Runs a two-step roll-call check: the front camera captures a face photo, then the back camera
 * captures the surroundings, and both images go to the server with the device's last known
 * location. onCreate builds the layout in code and binds the front camera. Each button tap runs
 * captureCurrentStep. On the first success it stores the face image, moves to step 2 and rebinds
 * to the back camera. The second success hands both images to submitBothPhotos, which posts them
 * as JSON off the main thread. currentStep, faceBase64 and imageCapture are shared by these
 * callbacks, which all run on the main thread.
 */
package org.cytera.cabina

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.util.Base64
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.ImageProxy
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import com.google.android.gms.location.LocationServices
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

class RollCallCameraActivity : AppCompatActivity() {
    /**
     * 1 while waiting for the face photo, 2 once it is stored; it never goes back to 1.
     */
    private var currentStep = 1
    /**
     * Holds the step 1 face photo as a data URL until it is sent together with the step 2 image.
     */
    private var faceBase64 = ""
    /**
     * Taken from the "rollcall_id" extra, or empty if that extra is absent; copied into the
     * request body as rollCallId.
     */
    var rollCallId = ""
    private lateinit var previewView: PreviewView
    /**
     * Null until the camera provider finishes binding; replaced with a new instance on every
     * bindCamera call.
     */
    private var imageCapture: ImageCapture? = null
    lateinit var stepLabel: TextView
    lateinit var captureBtn: Button
    val httpClient = OkHttpClient()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        rollCallId = intent.getStringExtra("rollcall_id") ?: ""

        val container = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(Color.parseColor("#040915"))
            setPadding(32, 56, 32, 48)
            gravity = android.view.Gravity.CENTER_HORIZONTAL
        }

        stepLabel = TextView(this).apply {
            text = "Paso 1 de 2 · Mira a la cámara frontal (Biometría Facial)"
            textSize = 16f; setTypeface(null, android.graphics.Typeface.BOLD)
            setTextColor(Color.parseColor("#67E8F9")); gravity = android.view.Gravity.CENTER
            setPadding(0, 0, 0, 24)
        }

        previewView = PreviewView(this).apply {
            // Height 0 with weight 1 makes the preview fill whatever space the label and button
            // leave.
            layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f)
        }

        captureBtn = Button(this).apply {
            text = "📸 Capturar Paso 1 (Mi Rostro)"
            isAllCaps = false
            textSize = 16f; setTypeface(null, android.graphics.Typeface.BOLD)
            setTextColor(Color.parseColor("#022014"))
            background = GradientDrawable().apply {
                cornerRadius = 28f; setColor(Color.parseColor("#10B981"))
            }
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply { topMargin = 24 }
            setPadding(24, 34, 24, 34)
            setOnClickListener { captureCurrentStep() }
        }

        container.addView(stepLabel); container.addView(previewView); container.addView(captureBtn)
        setContentView(container)

        bindCamera(CameraSelector.DEFAULT_FRONT_CAMERA)
    }

    /**
     * Binding is asynchronous: the listener runs on the main executor once the provider is ready,
     * so a tap before then finds imageCapture null and does nothing.
     */
    private fun bindCamera(selector: CameraSelector) {
        val future = ProcessCameraProvider.getInstance(this)
        future.addListener({
            val provider = future.get()
            val preview = Preview.Builder().build().also { it.setSurfaceProvider(previewView.surfaceProvider) }
            imageCapture = ImageCapture.Builder().setCaptureMode(ImageCapture.CAPTURE_MODE_MINIMIZE_LATENCY).build()
            // Drops the previous camera's use cases first, so switching from front to back leaves
            // only one camera bound to this lifecycle.
            provider.unbindAll()
            provider.bindToLifecycle(this, selector, preview, imageCapture)
        }, ContextCompat.getMainExecutor(this))
    }

    private fun captureCurrentStep() {
        val cap = imageCapture ?: return
        // Stays disabled until the capture result arrives, so a second tap cannot start an
        // overlapping capture.
        captureBtn.isEnabled = false
        cap.takePicture(ContextCompat.getMainExecutor(this), object : ImageCapture.OnImageCapturedCallback() {
            override fun onCaptureSuccess(image: ImageProxy) {
                val dataUrl = imageProxyToDataUrl(image)
                // Closed right after conversion because the bytes have already been copied out of
                // the plane buffer.
                image.close()
                if (currentStep == 1) {
                    faceBase64 = dataUrl
                    currentStep = 2
                    stepLabel.text = "Paso 2 de 2 · Ahora muestra la Fundación con la cámara trasera"
                    captureBtn.text = "🏛️ Capturar Entorno de Fundación y Enviar"
                    captureBtn.isEnabled = true
                    bindCamera(CameraSelector.DEFAULT_BACK_CAMERA)
                } else {
                    stepLabel.text = "⏳ Verificando rostro, entorno y ubicación con IA..."
                    // The button stays disabled here; submitBothPhotos re-enables it when the
                    // request finishes or fails.
                    submitBothPhotos(faceBase64, dataUrl)
                }
            }
            override fun onError(exception: ImageCaptureException) {
                // Only the button and label are reset, so the user retries the same step.
                captureBtn.isEnabled = true
                stepLabel.text = "Error de cámara: ${exception.message}. Intenta nuevamente."
            }
        })
    }

    private fun imageProxyToDataUrl(image: ImageProxy): String {
        // For an in-memory capture with the default JPEG format, plane 0 holds the encoded JPEG
        // bytes, which BitmapFactory decodes directly.
        val buffer = image.planes[0].buffer; val bytes = ByteArray(buffer.remaining()); buffer.get(bytes)
        val raw = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
        // Always 480×360, whatever the camera's aspect ratio. A 30,000-byte JPEG becomes about
        // 40,000 Base64 characters plus the prefix.
        val scaled = Bitmap.createScaledBitmap(raw, 480, 360, true)
        val baos = ByteArrayOutputStream(); scaled.compress(Bitmap.CompressFormat.JPEG, 80, baos)
        // NO_WRAP keeps the Base64 on one line, so the data URL has no embedded newlines.
        return "data:image/jpeg;base64," + Base64.encodeToString(baos.toByteArray(), Base64.NO_WRAP)
    }

    private fun submitBothPhotos(faceDataUrl: String, envDataUrl: String) {
        val prefs = getSharedPreferences("fundacion_prefs", MODE_PRIVATE)
        // trimEnd removes trailing slashes, so a server_url ending in '/' still joins the path
        // with a single slash.
        val serverUrl = (prefs.getString("server_url", "") ?: return).trimEnd('/')
        val deviceId = prefs.getString("device_id", "") ?: return

        val fusedClient = LocationServices.getFusedLocationProviderClient(this)
        // lastLocation may be missing, or the task may fail. In both cases the request is still
        // sent, just without lat and lng.
        fusedClient.lastLocation.addOnCompleteListener { task ->
            val loc = if (task.isSuccessful) task.result else null
            // The blocking OkHttp call runs on the IO dispatcher, and lifecycleScope cancels the
            // coroutine if the activity is destroyed.
            lifecycleScope.launch(Dispatchers.IO) {
                try {
                    val body = JSONObject().apply {
                        put("rollCallId", rollCallId); put("deviceId", deviceId)
                        put("faceImageBase64", faceDataUrl); put("envImageBase64", envDataUrl)
                        if (loc != null) { put("lat", loc.latitude); put("lng", loc.longitude) }
                    }
                    val req = Request.Builder().url("$serverUrl/api/rollcall/verify")
                        .post(body.toString().toRequestBody("application/json".toMediaType())).build()
                    // Only the status is kept; the response is closed at once. Any non-2xx status
                    // still counts as sent and is shown as pending review.
                    val ok = httpClient.newCall(req).execute().also { it.close() }.isSuccessful

                    withContext(Dispatchers.Main) {
                        stepLabel.text = if (ok) "✅ ¡Asistencia y biometría verificadas en Centro Ejemplo!" else "⚠️ Registro enviado para revisión."
                        captureBtn.text = "Cerrar"; captureBtn.isEnabled = true
                        // After a completed request, the button only closes the screen.
                        captureBtn.setOnClickListener { finish() }
                    }
                } catch (e: Exception) {
                    withContext(Dispatchers.Main) {
                        // The click listener still calls captureCurrentStep with currentStep at 2,
                        // so a retry takes a new environment photo and resends it with the stored
                        // face image.
                        stepLabel.text = "Error enviando verificación: ${e.message}"; captureBtn.isEnabled = true
                    }
                }
            }
        }
    }
}
