package dev.jalrilix.app

/**
 * The server's base URL and the token it expects.
 */
data class Settings(val url: String, val token: String)
