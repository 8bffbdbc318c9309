package dev.jalrilix.app

import kotlinx.coroutines.flow.update
import org.json.JSONObject

internal suspend fun createSession(network: Api, name: String, path: String, model: AppViewModel) {
    // Adds name and projectPath to actionBody().
    val payload = actionBody()
        .put("name", name)
        .put("projectPath", path)
    val session = sessionFromJson(network.call("/api/sessions", payload) as JSONObject)
    // Replace any existing entry with the same id, appending the new session at the end.
    model.mutable.update { current ->
        current.copy(sessions = current.sessions.filterNot { it.id == session.id } + session)
    }
    // Selects after the update, so the new session is already listed.
    model.select(session.id)
}
