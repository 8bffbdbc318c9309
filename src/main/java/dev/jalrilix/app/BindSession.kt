/*
 * Binds a session to the given thread id via the bind endpoint.
 */
package dev.jalrilix.app

import org.json.JSONObject

internal suspend fun bindSession(network: Api, id: String, threadId: String) {
    network.call("/api/sessions/$id/bind", JSONObject().put("threadId", threadId))
}
