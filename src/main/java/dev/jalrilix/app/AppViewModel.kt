/*
 * Holds the UI state for a remote session client in one StateFlow. It builds an Api from stored
 * settings, opens an event socket and folds incoming JSON events into UiState. It also keeps one
 * voice connection current for the selected session. Each voice attempt is bound to a ticket from
 * VoiceGate, and asynchronous callbacks check it with accepts so a superseded attempt cannot
 * overwrite state. voiceLock serializes voice setup with closeVoice calls. Every action returns
 * early until configure has installed an api.
 */
package dev.jalrilix.app

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import okhttp3.WebSocket
import org.json.JSONArray
import org.json.JSONObject

class AppViewModel(application: Application) : AndroidViewModel(application) {
    internal val saved = SecureSettings(application)
    /**
     * Seeding from the persisted selectedId keeps the chosen session across restarts before the
     * first snapshot arrives.
     */
    internal val mutable = MutableStateFlow(UiState(selectedId = saved.selectedId))
    val state: StateFlow<UiState> = mutable.asStateFlow()

    internal var api: Api? = null
    private var socket: WebSocket? = null
    private var rtc: VoiceConnection? = null
    private var voiceId: String? = null
    private var voiceJob: Job? = null
    internal var reconnect: Job? = null
    /**
     * Calling gate.select issues a new ticket, and any earlier ticket then fails accepts, which is
     * how stale voice work is recognised.
     */
    internal val gate = VoiceGate()
    /**
     * Serializes voice setup and server-side closeVoice so a new offer never overlaps the teardown
     * of the previous one.
     */
    private val voiceLock = Mutex()
    internal var backoff = 1000L

    init {
        // Reconnects right away when settings were stored earlier; with none stored the view model
        // stays unconfigured.
        saved.load()?.let(::configure)
    }

    val settings: Settings?
        get() = saved.load()

    fun error(message: String) = mutable.update { it.copy(error = message) }

    fun configure(settings: Settings) {
        try {
            // Built before anything is torn down, so a failing constructor lands in the catch and
            // leaves the previous client, socket and voice untouched.
            val client = Api(settings)
            stopVoice()
            reconnect?.cancel()
            socket?.cancel()
            api?.dispose()
            saved.save(settings)
            api = client
            mutable.update { it.copy(connected = true, voiceOn = false, error = null) }
            // Listening starts only after api is assigned, because listen ignores any client that
            // is not the current one.
            listen(client)
            perform { loadProjects(client, this) }
        } catch (cause: Exception) {
            error(cause.message ?: "Revisa la configuración.")
        }
    }

    internal fun listen(client: Api) {
        // Drops calls for a client that configure has already replaced, so an old client cannot
        // reopen a socket.
        if (api !== client) return
        socket = client.events(
            saved.clientId,
            { viewModelScope.launch { deliverEvent(this@AppViewModel, client, it) } },
            { viewModelScope.launch { applyConnection(this@AppViewModel, client, it) } },
        )
    }

    internal fun event(event: JSONObject) {
        val owner = event.optString("clientId")
        // Events tagged with another clientId are ignored, while events without a clientId apply
        // to every client.
        if (owner.isNotBlank() && owner != saved.clientId) return
        when (event.optString("type")) {
            "voice.error", "voice.closed" -> {
                // Matching voiceId stops only the active voice stream; errors from an earlier
                // attempt are ignored.
                if (event.optString("voiceId") == voiceId) {
                    stopVoice()
                    event.optString("message").takeIf { it.isNotBlank() }?.let(::error)
                }
            }
            "voice.switch" -> {
                if (event.optString("voiceId") == voiceId) select(event.getString("sessionId"))
            }
            "server.warning" -> error(event.optString("message"))
            "snapshot" -> {
                val sessions = event.optJSONArray("sessions").objects()
                    .map(::sessionFromJson)
                val current = state.value.selectedId
                // Keeps the current selection if it is still listed, otherwise picks the first
                // session. With current "b" and sessions [a, c], "a" is chosen; an empty list
                // gives null.
                val selected = current?.takeIf { held -> sessions.any { it.id == held } }
                    ?: sessions.firstOrNull()?.id
                mutable.update { it.copy(sessions = sessions, selectedId = selected) }
                if (selected != current) {
                    saved.selectedId = selected
                    // Only reselects on change, which issues a new ticket and stops any voice
                    // attempt bound to the old session from passing accepts.
                    gate.select(selected)
                }
                event.optString("warning").takeIf { it.isNotBlank() }?.let(::error)
            }
            "session.updated" -> {
                val updated = event.getJSONObject("session").let(::sessionFromJson)
                mutable.update {
                    // Replaces the session with the same id in place, or appends it when it is
                    // new.
                    val merged = if (it.sessions.any { session -> session.id == updated.id }) {
                        it.sessions.map { session ->
                            if (session.id == updated.id) updated else session
                        }
                    } else it.sessions + updated
                    it.copy(sessions = merged)
                }
                // Gives the client a selection as soon as any session appears while none is
                // chosen.
                if (state.value.selectedId == null) select(updated.id)
            }
            "voice.transcript" -> {
                // Transcripts only show when they come from the active voice stream and the
                // session on screen.
                if (
                    event.optString("voiceId") == voiceId &&
                    event.optString("sessionId") == state.value.selectedId
                ) {
                    mutable.update { it.copy(transcript = event.optString("text")) }
                }
            }
            "panel.scroll" -> {
                if (event.optString("sessionId") == state.value.selectedId) {
                    mutable.update {
                        // The counter grows on every event, so repeated scrolls in the same
                        // direction still register as changes. "up" maps to -1 and any other
                        // direction maps to 1.
                        it.copy(
                            scroll = it.scroll + 1,
                            scrollDirection = if (event.optString("direction") == "up") -1 else 1,
                        )
                    }
                }
            }
        }
    }

    fun select(id: String) {
        // Read before the update, because the voice state decides whether to restart voice or just
        // retarget the gate.
        val live = state.value.voiceOn
        saved.selectedId = id
        mutable.update { it.copy(selectedId = id, transcript = "", error = null) }
        // When voice is live, startVoice reconnects it to the new session and takes its own
        // ticket; otherwise selecting in the gate alone invalidates the old attempt.
        if (live) startVoice() else gate.select(id)
    }

    fun startVoice() {
        val client = api ?: return
        val sessionId = state.value.selectedId
        if (sessionId == null) {
            error("Selecciona una sesión.")
            return
        }
        // The !! assumes select returns a ticket for a non-null id; this ticket supersedes every
        // earlier one.
        val ticket = gate.select(sessionId)!!
        // The previous job and connection are stopped at once, before the new job waits on
        // voiceLock, so old audio ends immediately.
        voiceJob?.cancel()
        rtc?.close()
        rtc = null
        voiceId = null
        mutable.update {
            it.copy(
                voiceStatus = "Conectando…",
                voiceOn = true,
                muted = false,
                route = "",
                error = null,
            )
        }
        voiceJob = viewModelScope.launch {
            voiceLock.withLock {
                var connection: VoiceConnection? = null
                try {
                    // Clears any server-side voice for this client before a new offer is made.
                    client.closeVoice(saved.clientId)
                    ensureActive()
                    // Checked after each suspension, because a newer select or stop may have
                    // superseded this attempt while it waited.
                    if (!gate.accepts(ticket)) return@withLock
                    connection = VoiceConnection(
                        getApplication<Application>(),
                        { route ->
                            viewModelScope.launch {
                                if (gate.accepts(ticket)) mutable.update { it.copy(route = route) }
                            }
                        },
                        { status ->
                            viewModelScope.launch {
                                if (gate.accepts(ticket)) mutable.update { it.copy(voiceStatus = status) }
                            }
                        },
                    )
                    rtc = connection
                    val offer = connection.offer()
                    val answer = client.voice(saved.clientId, ticket.sessionId, offer)
                    // An answer for a different session than the ticket's is discarded as stale.
                    if (!gate.accepts(ticket) || answer.sessionId != ticket.sessionId) return@withLock
                    voiceId = answer.voiceId
                    connection.answer(answer.sdp)
                    if (!gate.accepts(ticket)) return@withLock
                    // Applies any mute toggle the user made during setup, since mute() had no rtc
                    // to act on then.
                    connection.mute(mutable.value.muted)
                    // Holds the lock and the connection until the job is cancelled; teardown then
                    // runs in finally.
                    awaitCancellation()
                } catch (cause: CancellationException) {
                    // Cancellation is rethrown so a normal stop is not reported as a failure.
                    throw cause
                } catch (cause: Exception) {
                    if (gate.accepts(ticket)) {
                        mutable.update {
                            it.copy(
                                voiceStatus = "Desconectada",
                                voiceOn = false,
                                route = "",
                                error = cause.message ?: "No se pudo iniciar la voz.",
                            )
                        }
                    }
                } finally {
                    connection?.close()
                    // NonCancellable lets the server-side close finish even though this job is
                    // being cancelled.
                    withContext(NonCancellable) { runCatching { client.closeVoice(saved.clientId) } }
                    // A newer ticket owns the shared voice fields; only the current one clears them.
                    if (gate.accepts(ticket)) {
                        rtc = null
                        voiceId = null
                    }
                }
            }
        }
    }

    fun stopVoice() {
        // Issuing a fresh ticket makes the running attempt's callbacks and finally leave the
        // shared state alone.
        gate.select(state.value.selectedId)
        voiceJob?.cancel()
        rtc?.close()
        rtc = null
        voiceId = null
        mutable.update {
            it.copy(voiceStatus = "Desconectada", voiceOn = false, muted = false, route = "")
        }
        val client = api ?: return
        // Runs under voiceLock, so it waits for any in-flight setup to finish its own finally
        // first.
        viewModelScope.launch { voiceLock.withLock { runCatching { client.closeVoice(saved.clientId) } } }
    }

    fun mute() {
        val next = !state.value.muted
        // With no connection yet, only the flag changes; startVoice applies it once connected.
        rtc?.mute(next)
        mutable.update { it.copy(muted = next) }
    }

    private fun perform(block: suspend () -> Unit) {
        viewModelScope.launch { perform(this@AppViewModel, block) }
    }

    fun send(text: String) {
        val client = api ?: return
        val sessionId = state.value.selectedId ?: return
        perform { sendMessage(client, sessionId, text) }
    }

    fun interrupt() {
        val client = api ?: return
        val sessionId = state.value.selectedId ?: return
        perform { interruptSession(client, sessionId) }
    }

    fun show(kind: String, path: String? = null) {
        val client = api ?: return
        val sessionId = state.value.selectedId ?: return
        perform { showPanel(client, sessionId, kind, path) }
    }

    fun create(name: String, path: String) {
        val client = api ?: return
        perform { createSession(client, name, path, this) }
    }

    fun bind(threadId: String) {
        val client = api ?: return
        val sessionId = state.value.selectedId ?: return
        perform { bindSession(client, sessionId, threadId) }
    }

    fun answer(pendingId: String, decision: String? = null, answers: Map<String, String> = emptyMap()) {
        val client = api ?: return
        val sessionId = state.value.selectedId ?: return
        // Each answer value is wrapped in a one-element array, so {"q1": "yes"} is sent as
        // "answers": {"q1": ["yes"]}.
        val body = actionBody().put("pendingId", pendingId)
        decision?.let { body.put("decision", it) }
        if (answers.isNotEmpty()) {
            body.put("answers", JSONObject().apply {
                answers.forEach { (id, value) -> put(id, JSONArray().put(value)) }
            })
        }
        perform { answerSession(client, sessionId, body) }
    }

    override fun onCleared() {
        // Releases voice, reconnect job, socket and client together when the view model is
        // discarded.
        voiceJob?.cancel()
        rtc?.close()
        reconnect?.cancel()
        socket?.cancel()
        api?.dispose()
        super.onCleared()
    }
}
