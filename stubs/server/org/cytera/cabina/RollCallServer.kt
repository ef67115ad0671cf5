/*
 * Stand-in for the roll-call server, which checks face, surroundings and location with AI and
 * can't be had here. It listens on 127.0.0.1 (port 0 takes a free one) and answers POST
 * /api/rollcall/verify with 200 when rollCallId and deviceId are set and both photos are JPEG
 * data URLs that decode as images, 422 otherwise. It keeps every body it received.
 */
package org.cytera.cabina

import com.sun.net.httpserver.HttpServer
import java.awt.image.BufferedImage
import java.net.InetSocketAddress
import java.util.Base64
import java.util.concurrent.CopyOnWriteArrayList
import javax.imageio.ImageIO
import org.json.JSONObject

class RollCallServer(port: Int = 0) {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    val bodies = CopyOnWriteArrayList<String>()
    val url get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/api/rollcall/verify") { exchange ->
            val status = if (exchange.requestMethod != "POST") 405 else {
                val body = exchange.requestBody.readBytes().decodeToString().also { bodies += it }
                if (runCatching { isComplete(JSONObject(body)) }.getOrDefault(false)) 200 else 422
            }
            exchange.sendResponseHeaders(status, -1)
            exchange.close()
        }
        server.start()
    }

    private fun isComplete(body: JSONObject) =
        body.optString("rollCallId").isNotEmpty() && body.optString("deviceId").isNotEmpty() &&
            readJpeg(body.optString("faceImageBase64")) != null &&
            readJpeg(body.optString("envImageBase64")) != null

    fun stop() = server.stop(0)

    companion object {
        private const val JPEG_PREFIX = "data:image/jpeg;base64,"

        /** The image of a JPEG data URL, or null when it is none. */
        fun readJpeg(dataUrl: String): BufferedImage? = if (!dataUrl.startsWith(JPEG_PREFIX)) null
            else ImageIO.read(Base64.getDecoder().decode(dataUrl.removePrefix(JPEG_PREFIX)).inputStream())
    }
}
