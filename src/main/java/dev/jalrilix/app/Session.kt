package dev.jalrilix.app

/**
 * threadId is null until the session is bound to a thread.
 */
data class Session(
    val id: String,
    val name: String,
    val cwd: String,
    val status: String,
    val threadId: String?,
    val panel: Panel,
    val pending: List<Pending>,
    val candidates: List<Candidate>,
)
