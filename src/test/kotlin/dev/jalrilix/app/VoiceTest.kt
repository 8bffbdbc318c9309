/*
 * Voice tests. start grants the microphone permission, connects, presses Micrófono and waits for
 * the status "Conectada". event emits a voice event for s1 that carries a voice id and text.
 */
package dev.jalrilix.app

import android.Manifest.permission.RECORD_AUDIO
import android.content.pm.PackageManager.PERMISSION_DENIED
import androidx.compose.ui.test.onNodeWithText
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class VoiceTest : AppTest() {
    private fun start(vararg names: String) {
        names.forEach { server.add(it, folder.root.path) }
        shadowOf(rule.activity.application).grantPermissions(RECORD_AUDIO)
        connect()
        waitFor("${names[0]} · idle")
        click("Micrófono")
        waitFor("Conectada")
    }

    private fun event(type: String, text: String = "", voiceId: String = "v1") = server.emit(JSONObject()
        .put("type", type).put("voiceId", voiceId).put("sessionId", "s1").put("text", text))

    @Test fun talksMutesAndStops() {
        start("uno")
        waitFor("Altavoz")
        // The server keeps one voice per client, and the first voice opened is v1.
        assertEquals("v1", server.voices.values.single())
        click("Silenciar")
        waitFor("Activar micrófono")
        // The transcript from v9 belongs to another voice and must not be shown; only the text for
        // v1 appears.
        event("voice.transcript", "De otra voz", "v9")
        event("voice.transcript", "Hola")
        waitFor("Hola")
        rule.onNodeWithText("De otra voz").assertDoesNotExist()
        click("Detener")
        // Detener must close the voice on the server side as well.
        rule.waitUntil(5_000) { server.voices.isEmpty() }
    }

    @Test fun followsTheSelectionAndStopsWithTheSocket() {
        start("uno", "dos")
        server.emit(JSONObject("""{"type":"voice.switch","voiceId":"v1","sessionId":"s2"}"""))
        // Switching moves the selection to s2 and opens a new voice, v2, that replaces v1 under
        // the same client.
        rule.waitUntil(5_000) { state.selectedId == "s2" && server.voices.values.singleOrNull() == "v2" }
        waitFor("Conectada")
        server.drop()
        // Losing the event socket must end the voice both in the app and on the server.
        rule.waitUntil(5_000) { !state.voiceOn && server.voices.isEmpty() }
    }

    @Test fun saysWhyVoiceCannotStart() {
        server.add("uno", folder.root.path)
        model.configure(Settings(server.url, "secreto"))
        // Starting voice before any session is selected only shows a message.
        model.startVoice()
        waitFor("Selecciona una sesión.")
        waitFor("uno · idle")
        click("Micrófono")
        val request = shadowOf(rule.activity).lastRequestedPermission
        // Denying the permission leaves voice off and shows why.
        rule.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PERMISSION_DENIED))
        waitFor("Permite el micrófono para utilizar la voz.")
    }

    /**
     * Each select returns a new ticket, only the most recent one is accepted, and selecting null
     * gives no ticket.
     */
    @Test fun gateAcceptsOnlyTheLatestTicket() {
        val gate = VoiceGate()
        val ticket = gate.select("a")!!
        assertTrue(gate.accepts(gate.select("a")!!))
        assertFalse(gate.accepts(ticket))
        assertNull(gate.select(null))
    }
}
