/*
 * Asks the server to interrupt the given session.
 */
package dev.jalrilix.app

internal suspend fun interruptSession(network: Api, id: String) {
    network.call("/api/sessions/$id/interrupt", actionBody())
}
