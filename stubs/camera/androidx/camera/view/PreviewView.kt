/*
 * Stand-in for CameraX's PreviewView (androidx.camera.view), which can't be had here: it paints
 * the bound lens's plain frame.
 */
package androidx.camera.view

import android.content.Context
import android.widget.FrameLayout
import androidx.camera.core.Preview

class PreviewView(context: Context) : FrameLayout(context) {
    val surfaceProvider = Preview.SurfaceProvider { setBackgroundColor(it) }
}
