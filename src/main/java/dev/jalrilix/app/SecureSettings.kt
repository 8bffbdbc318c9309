/*
 * Stores the server settings, a client id for this install and the selected session id in the
 * private "settings" preferences. Every write uses apply, which updates memory at once and saves
 * to disk in the background.
 */
package dev.jalrilix.app

import android.content.Context
import java.util.UUID

/**
 * In the app's private preferences.
 */
class SecureSettings(context: Context) {
    private val preferences = context.getSharedPreferences("settings", Context.MODE_PRIVATE)

    /**
     * The id is generated and saved on the first construction only, so later instances and app
     * runs read back the same id.
     */
    val clientId: String = preferences.getString("clientId", null)
        ?: UUID.randomUUID().toString().also { preferences.edit().putString("clientId", it).apply() }

    var selectedId: String?
        get() = preferences.getString("selectedId", null)
        set(value) = preferences.edit().putString("selectedId", value).apply()

    /**
     * This returns null until a URL has been saved; a missing token becomes "", so the !! cannot
     * throw.
     */
    fun load(): Settings? =
        preferences.getString("url", null)?.let { Settings(it, preferences.getString("token", "")!!) }

    fun save(settings: Settings) =
        preferences.edit().putString("url", settings.url).putString("token", settings.token).apply()
}
