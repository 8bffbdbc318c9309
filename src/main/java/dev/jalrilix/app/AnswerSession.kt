/*
 * Sends the given answer body to a session's answer endpoint.
 */
package dev.jalrilix.app

import org.json.JSONObject

internal suspend fun answerSession(network: Api, id: String, body: JSONObject) {
    network.call("/api/sessions/$id/answer", body)
}
