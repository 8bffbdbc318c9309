/*
 * Tests of connecting, selection, error messages, reconnecting, event filtering and backoff. Some
 * drive the UI; others call AppViewModel and the package's functions directly to reach cases the
 * UI cannot produce.
 */
package dev.jalrilix.app

import androidx.compose.ui.test.onNodeWithText
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test

class ConnectTest : AppTest() {
    @Test fun connectsListsAndSelects() {
        server.add("uno", folder.root.path)
        server.add("dos", folder.root.path)
        connect()
        waitFor("dos · idle")
        waitFor("beta")
        rule.onNodeWithText("Conectado").assertExists()
        // With no saved selection, the first session, s1, is selected.
        assertEquals("s1", state.selectedId)
        click("dos · idle")
        // The selection is persisted, and a new SecureSettings over the same preferences reads it
        // back.
        assertEquals("s2", SecureSettings(rule.activity).selectedId)
    }

    @Test fun refusedTokenAndBadUrlShowErrors() {
        connect("otro")
        waitFor("Token no válido.")
        val api = model.api
        type("URL", "")
        click("Conectar")
        waitFor("La URL del servidor no es válida.")
        // A URL that cannot be used leaves the current api object in place.
        assertSame(api, model.api)
    }

    @Test fun reconnectsAfterTheSocketDrops() {
        server.add("uno", folder.root.path)
        connect()
        waitFor("uno · idle")
        server.drop()
        waitFor("Desconectado")
        // One second matches the first backoff of 1000 ms.
        advance(1)
        waitFor("Conectado")
    }

    @Test fun ignoresOtherClientsAndReplacedApis() {
        val warning = JSONObject("""{"type":"server.warning","message":"Aviso"}""")
        model.configure(Settings(server.url, "secreto"))
        val replaced = model.api!!
        model.configure(Settings(server.url, "secreto"))
        // An event from the replaced api and one carrying another clientId must both leave the
        // error unset; only the current api's warning shows.
        deliverEvent(model, replaced, warning)
        model.event(JSONObject("""{"type":"server.warning","message":"Otro","clientId":"otro"}"""))
        assertNull(state.error)
        deliverEvent(model, model.api!!, warning)
        assertEquals("Aviso", state.error)
    }

    @Test fun snapshotKeepsTheSelectionOrFallsBack() {
        fun snapshot(vararg ids: String) = model.event(JSONObject().put("type", "snapshot").put("sessions", JSONArray(
            ids.map { JSONObject().put("id", it).put("name", it).put("cwd", "/").put("status", "idle") },
        )))
        snapshot("a", "b")
        assertEquals("a", state.selectedId)
        model.select("b")
        snapshot("a", "b")
        assertEquals("b", state.selectedId)
        snapshot("a")
        assertEquals("a", state.selectedId)
        // An empty snapshot leaves no session to fall back to, so the selection becomes null.
        snapshot()
        assertNull(state.selectedId)
    }

    @Test fun backoffDoublesToThirtySecondsAndResets() {
        model.api = Api(Settings(server.url, "secreto"))
        val replaced = Api(Settings(server.url, "secreto"))
        val waits = List(7) {
            // Each round records the backoff, then starts a reconnect for an api that is no longer
            // current, and advance(30) lets its wait run. The wait doubles from 1000 up to 16000,
            // and 32000 is capped at 30000.
            model.backoff.also { model.viewModelScope.launch { reconnectAfterBackoff(model, replaced) }; advance(30) }
        }
        assertEquals(listOf(1_000L, 2_000, 4_000, 8_000, 16_000, 30_000, 30_000), waits)
        // A successful connection resets the backoff to 1000 ms.
        applyConnection(model, model.api!!, true)
        assertEquals(1_000, model.backoff)
    }
}
