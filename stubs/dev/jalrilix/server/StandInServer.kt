// Stand-in for the server that the app remotes (the real one runs working sessions in project
// folders on another computer and can't be had here): its HTTP API and event socket on loopback,
// on OkHttp's MockWebServer, with the sessions in memory. Used by the tests and the README's start.
package dev.jalrilix.server

import java.io.File
import java.net.InetAddress
import java.util.concurrent.CopyOnWriteArrayList
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONArray
import org.json.JSONObject

class StandInServer(private val token: String, private val projects: File) {
    private val web = MockWebServer()
    private val sockets = CopyOnWriteArrayList<WebSocket>()
    val sessions = linkedMapOf<String, JSONObject>()
    val answers = mutableMapOf<String, JSONObject>()
    val voices = mutableMapOf<String, String>()
    private var voiceCount = 0
    val url get() = web.url("/").toString()

    fun start() = apply {
        web.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = synchronized(this@StandInServer) { handle(request) }
        }
        web.start(InetAddress.getLoopbackAddress(), 0)
    }

    fun stop() = web.shutdown()

    /** A test may give it pending requests and thread candidates. */
    @Synchronized fun add(name: String, cwd: String) = JSONObject().put("id", "s${sessions.size + 1}")
        .put("name", name).put("cwd", cwd).put("status", "idle").put("messages", JSONArray())
        .also { sessions[it.getString("id")] = it }

    @Synchronized fun emit(event: JSONObject) = sockets.forEach { it.send("$event") }

    fun drop() = sockets.onEach { it.close(1001, null) }.clear()

    private fun handle(request: RecordedRequest): MockResponse {
        if (request.getHeader("Authorization") != "Bearer $token") return reply(401, "Token no válido.")
        val path = request.requestUrl!!.encodedPath
        val body = JSONObject(request.body.readUtf8().ifBlank { "{}" })
        return when (path) {
            "/api/events" -> MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
                override fun onOpen(webSocket: WebSocket, response: Response) = synchronized(this@StandInServer) {
                    sockets += webSocket
                    webSocket.send("${JSONObject().put("type", "snapshot").put("sessions", JSONArray(sessions.values))}")
                    Unit
                }
            })
            "/api/projects" -> reply(JSONObject().put("projects", JSONArray(projects.listFiles()!!.filter { it.isDirectory }
                .sorted().map { JSONObject().put("name", it.name).put("path", it.path) })))
            "/api/sessions" -> add(body.getString("name"), body.getString("projectPath")).also(::announce).let(::reply)
            "/api/voice" -> {
                val voiceId = "v${++voiceCount}"
                voices[body.getString("clientId")] = voiceId
                val sdp = body.getString("sdp").lines().filter { it.startsWith("m=") }.joinToString("") { "$it\r\na=recvonly\r\n" }
                reply(JSONObject().put("voiceId", voiceId).put("sessionId", body.getString("sessionId")).put("sdp", "v=0\r\n$sdp"))
            }
            "/api/voice/close" -> reply(JSONObject().put("closed", voices.remove(body.getString("clientId")) != null))
            else -> sessions[path.split("/").getOrNull(3)]?.let { act(it, path.substringAfterLast("/"), body) } ?: reply(404, "No existe.")
        }
    }

    private fun act(session: JSONObject, action: String, body: JSONObject): MockResponse {
        when (action) {
            "messages" -> session.put("status", "working").put("panel", response(session.append("messages", body.getString("text"))))
            "interrupt" -> session.put("status", "interrupted")
            "panel" -> session.put("panel", if (body.getString("kind") == "file") {
                val path = body.getString("path")
                val file = File(session.getString("cwd"), path)
                if (!file.isFile) return reply(404, "No existe el archivo $path.")
                JSONObject().put("kind", "file").put("title", path).put("body", file.readText())
            } else response(session))
            "bind" -> session.put("threadId", body.getString("threadId"))
            "answer" -> {
                val id = body.getString("pendingId")
                answers[id] = body
                session.put("pending", JSONArray(list(session.optJSONArray("pending")).filter { (it as JSONObject).getString("id") != id }))
            }
        }
        announce(session)
        return reply(JSONObject())
    }

    private fun announce(session: JSONObject) = emit(JSONObject().put("type", "session.updated").put("session", session))

    private fun response(session: JSONObject) = JSONObject().put("kind", "response").put("title", "Respuesta")
        .put("body", list(session.getJSONArray("messages")).joinToString("\n"))

    private fun list(array: JSONArray?) = List(array?.length() ?: 0) { array!!.get(it) }

    private fun reply(body: JSONObject, code: Int = 200) = MockResponse().setResponseCode(code).setBody("$body")

    private fun reply(code: Int, error: String) = reply(JSONObject().put("error", error), code)
}
