/*
 * Wraps a server's JSON API, sending every request with a bearer token to a base URL that is
 * checked once at construction. call runs blocking requests on the IO dispatcher, parses the reply
 * and turns failed statuses into IOException; voice and closeVoice build on it. events opens a
 * WebSocket on the same client and reports messages and connection state through callbacks.
 */
package dev.jalrilix.app

import java.io.IOException
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject
import org.json.JSONTokener

/**
 * Each call yields a fresh random id under "requestId"; callers add their own fields.
 */
fun actionBody(): JSONObject = JSONObject().put("requestId", UUID.randomUUID().toString())

data class VoiceAnswer(val voiceId: String, val sessionId: String, val sdp: String)

/**
 * A URL that is not http or https throws here.
 */
class Api(settings: Settings) {
    private val base = settings.url.trim().toHttpUrlOrNull()?.toString()?.trimEnd('/')
        ?: throw IllegalArgumentException("La URL del servidor no es válida.")
    private val token = settings.token
    private val http = OkHttpClient()

    private fun request(path: String) = Request.Builder().url(base + path).header("Authorization", "Bearer $token")

    /**
     * GET, or POST of body. A failed status throws the server's error.
     */
    suspend fun call(path: String, body: JSONObject? = null): Any = withContext(Dispatchers.IO) {
        val request = request(path)
        // The builder is mutable, so this turns the request into a POST; without a body it stays
        // GET.
        body?.let { request.post(it.toString().toRequestBody("application/json".toMediaType())) }
        http.newCall(request.build()).execute().use { response ->
            val text = response.body!!.string()
            // A blank reply becomes an empty JSONObject; otherwise nextValue may return an object,
            // array, string, number or boolean, hence the Any result.
            val value = if (text.isBlank()) JSONObject() else JSONTokener(text).nextValue()
            if (!response.isSuccessful) {
                // Uses the "error" field when present and non-blank, else falls back to e.g.
                // "Error 404".
                throw IOException((value as? JSONObject)?.optString("error")?.ifBlank { null } ?: "Error ${response.code}")
            }
            value
        }
    }

    fun events(clientId: String, onEvent: (JSONObject) -> Unit, onConnected: (Boolean) -> Unit): WebSocket =
        http.newWebSocket(request("/api/events?clientId=$clientId").build(), object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) = onConnected(true)
            // Each text frame must be a JSON object, or JSONObject throws here.
            override fun onMessage(webSocket: WebSocket, text: String) = onEvent(JSONObject(text))
            // Answering the server's close with the same code completes the handshake so onClosed
            // follows.
            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { webSocket.close(code, null) }
            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = onConnected(false)
            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = onConnected(false)
        })

    suspend fun voice(clientId: String, sessionId: String, sdp: String): VoiceAnswer {
        val body = JSONObject().put("clientId", clientId).put("sessionId", sessionId).put("sdp", sdp)
        // A reply that is not a JSON object fails this cast.
        val answer = call("/api/voice", body) as JSONObject
        return VoiceAnswer(answer.getString("voiceId"), answer.getString("sessionId"), answer.getString("sdp"))
    }

    suspend fun closeVoice(clientId: String) {
        call("/api/voice/close", JSONObject().put("clientId", clientId))
    }

    fun dispose() = http.dispatcher.executorService.shutdown()
}
