package dev.jalrilix.app

/**
 * A thread that a session can be bound to.
 */
data class Candidate(val id: String, val name: String)
