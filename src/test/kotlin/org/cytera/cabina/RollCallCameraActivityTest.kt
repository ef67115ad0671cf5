/*
 * Drives RollCallCameraActivity under Robolectric through its two-photo roll call: a front-lens
 * face shot, then a back-lens surroundings shot that is posted to a local RollCallServer. The
 * stubbed camera paints each lens a plain 640x480 frame of its own colour, so a decoded photo can
 * be matched to its lens. Each test first writes the server URL and device id into shared
 * preferences, then launches the activity with an optional roll-call id. Taps idle the main looper
 * so queued camera callbacks run. Replies from the server are polled for.
 */
package org.cytera.cabina

import android.content.Context
import android.content.Intent
import android.os.Looper
import androidx.camera.core.CameraSelector
import java.net.ServerSocket
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class RollCallCameraActivityTest {
    private val server = RollCallServer()
    /**
     * Label prefix the activity must show after the server answers 200.
     */
    private val verified = "✅ ¡Asistencia y biometría verificadas en Centro Ejemplo!"

    /**
     * Stops the HTTP server after each test so its socket does not outlive the test.
     */
    @After fun stopServer() = server.stop()

    private fun launch(rollCallId: String?, serverUrl: String = server.url + "/"): ActivityController<RollCallCameraActivity> {
        // Preferences are written before the activity is built, so it finds them when it starts.
        setServerUrl(serverUrl)
        val intent = Intent(RuntimeEnvironment.getApplication(), RollCallCameraActivity::class.java)
        if (rollCallId != null) intent.putExtra("rollcall_id", rollCallId)
        return Robolectric.buildActivity(RollCallCameraActivity::class.java, intent).setup()
    }

    private fun setServerUrl(url: String) = RuntimeEnvironment.getApplication()
        .getSharedPreferences("fundacion_prefs", Context.MODE_PRIVATE).edit()
        .putString("server_url", url).putString("device_id", "device-7").commit()

    private fun RollCallCameraActivity.tap() {
        captureBtn.performClick()
        // Runs camera callbacks that were posted to the main looper during the click.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Idles the main looper until the label shows the request's outcome, for ten seconds at most. */
    private fun RollCallCameraActivity.awaitLabel(prefix: String) {
        val end = System.currentTimeMillis() + 10_000
        while (!stepLabel.text.startsWith(prefix) && System.currentTimeMillis() < end) {
            // The reply comes in off the main thread, so the loop sleeps and then idles again to
            // run whatever the reply posted.
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
        // Puts the actual label in the failure message.
        assertTrue(stepLabel.text.toString(), stepLabel.text.startsWith(prefix))
    }

    private fun assertPhoto(dataUrl: String, lens: CameraSelector) {
        val image = RollCallServer.readJpeg(dataUrl)!!
        // Both photos are expected at 480x360, a 4:3 scale-down of the stub's 640x480 frame.
        assertEquals(listOf(480, 360), listOf(image.width, image.height))
        val rgb = image.getRGB(240, 180)
        for (shift in listOf(0, 8, 16)) {
            // Shifts 0, 8 and 16 pick blue, green and red of the centre pixel. Lossy JPEG is
            // allowed a drift below 12 on each channel.
            assertTrue(Math.abs((rgb shr shift and 255) - (lens.frameColor shr shift and 255)) < 12)
        }
    }

    @Test fun opensAtStepOne() {
        val activity = launch("RC-1").get()
        assertEquals("CyteRa", activity.title)
        assertTrue(activity.stepLabel.text.startsWith("Paso 1 de 2"))
        assertEquals("📸 Capturar Paso 1 (Mi Rostro)", activity.captureBtn.text)
    }

    @Test fun faceCaptureMovesToStepTwo() {
        val activity = launch("RC-1").get()
        activity.tap()
        assertTrue(activity.stepLabel.text.startsWith("Paso 2 de 2"))
        assertEquals("🏛️ Capturar Entorno de Fundación y Enviar", activity.captureBtn.text)
        assertTrue(activity.captureBtn.isEnabled)
    }

    @Test fun cameraErrorIsRetried() {
        val controller = launch("RC-1")
        // Stopping takes the lifecycle below STARTED, so the stub's takePicture reports that the
        // camera is closed.
        val activity = controller.pause().stop().get()
        activity.tap()
        assertTrue(activity.stepLabel.text.startsWith("Error de cámara: "))
        assertTrue(activity.stepLabel.text.endsWith(". Intenta nuevamente."))
        assertTrue(activity.captureBtn.isEnabled)
        controller.start().resume()
        activity.tap()
        // Still on step one after the error, so a failed capture must not advance the flow.
        assertTrue(activity.stepLabel.text.startsWith("Paso 2 de 2"))
    }

    @Test fun bothPhotosAreSentAndVerified() {
        val activity = launch("RC-1").get()
        activity.tap()
        activity.tap()
        activity.awaitLabel(verified)
        // single() requires exactly one POST.
        val body = JSONObject(server.bodies.single())
        assertEquals("RC-1", body.getString("rollCallId"))
        assertEquals("device-7", body.getString("deviceId"))
        assertPhoto(body.getString("faceImageBase64"), CameraSelector.DEFAULT_FRONT_CAMERA)
        assertPhoto(body.getString("envImageBase64"), CameraSelector.DEFAULT_BACK_CAMERA)
        assertFalse(body.has("lat") || body.has("lng"))
        assertEquals("Cerrar", activity.captureBtn.text)
        activity.tap()
        assertTrue(activity.isFinishing)
    }

    @Test fun incompleteSubmissionIsSentForReview() {
        // With no roll-call id the server answers 422.
        val activity = launch(null).get()
        activity.tap()
        activity.tap()
        activity.awaitLabel("⚠️ Registro enviado para revisión.")
    }

    @Test fun failedSubmissionIsRetried() {
        // Binds a free port and closes it, so the first send is refused.
        val closedPort = ServerSocket(0).use { it.localPort }
        val activity = launch("RC-1", "http://127.0.0.1:$closedPort").get()
        activity.tap()
        activity.tap()
        activity.awaitLabel("Error enviando verificación: ")
        assertTrue(activity.captureBtn.isEnabled)
        // Without a trailing slash, unlike launch; the retry must read the preference again.
        setServerUrl(server.url)
        activity.tap()
        activity.awaitLabel(verified)
        // Only one body, because the refused attempt never reached the server.
        val body = JSONObject(server.bodies.single())
        assertPhoto(body.getString("faceImageBase64"), CameraSelector.DEFAULT_FRONT_CAMERA)
        assertPhoto(body.getString("envImageBase64"), CameraSelector.DEFAULT_BACK_CAMERA)
    }
}
