/*
 * Fetches the project list and replaces the projects in shared state.
 */
package dev.jalrilix.app

import kotlinx.coroutines.flow.update
import org.json.JSONObject

internal suspend fun loadProjects(network: Api, model: AppViewModel) {
    val payload = network.call("/api/projects") as JSONObject
    // A missing name or path throws a JSONException.
    val projects = payload.getJSONArray("projects").objects().map { Project(it.getString("name"), it.getString("path")) }
    model.mutable.update { it.copy(projects = projects) }
}
