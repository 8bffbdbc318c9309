package dev.jalrilix.app

internal suspend fun sendMessage(network: Api, id: String, text: String) {
    // Adds the text under key "text" to actionBody() and calls the session's messages path.
    network.call("/api/sessions/$id/messages", actionBody().put("text", text))
}
