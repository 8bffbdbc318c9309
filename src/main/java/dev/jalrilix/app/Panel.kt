/*
 * Holds the panel a session shows, defaulting to an empty response.
 */
package dev.jalrilix.app

data class Panel(val kind: String = "response", val title: String = "Respuesta", val body: String = "")
