package dev.jalrilix.app

/**
 * path names the file for the "file" kind; the new panel arrives as session.updated.
 */
internal suspend fun showPanel(network: Api, id: String, kind: String, path: String?) {
    network.call("/api/sessions/$id/panel", actionBody().put("kind", kind).put("path", path))
}
