/*
 * The immutable state the screen draws. scroll counts panel.scroll requests, and 0 means none yet;
 * scrollDirection multiplies the viewport height, so 1 scrolls down and -1 scrolls up.
 */
package dev.jalrilix.app

data class UiState(
    val sessions: List<Session> = emptyList(),
    val selectedId: String? = null,
    val projects: List<Project> = emptyList(),
    val connected: Boolean = false,
    val error: String? = null,
    val voiceOn: Boolean = false,
    val voiceStatus: String = "Desconectada",
    val muted: Boolean = false,
    val route: String = "",
    val transcript: String = "",
    val scroll: Int = 0,
    val scrollDirection: Int = 1,
)
