package dev.jalrilix.app

/**
 * path is the project's folder on the server's computer.
 */
data class Project(val name: String, val path: String)
