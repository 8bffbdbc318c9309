/*
 * UI tests of session actions that type and click by visible text and wait for the resulting text
 * to appear. open adds the session "uno", connects and waits for its chip, and the tests then
 * drive the selected session's panel.
 */
package dev.jalrilix.app

import androidx.compose.ui.semantics.SemanticsProperties.VerticalScrollAxisRange
import androidx.compose.ui.test.onNodeWithText
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test

class ActionsTest : AppTest() {
    /**
     * key and value overwrite one field of the added session, for example its pending or
     * candidates list; the default only rewrites status to idle.
     */
    private fun open(key: String = "status", value: Any = "idle") {
        server.add("uno", folder.root.path).put(key, value)
        connect()
        waitFor("uno · idle")
    }

    @Test fun createsASessionInAProject() {
        connect()
        waitFor("beta")
        type("Nombre", "nueva")
        click("beta")
        click("Crear")
        waitFor("nueva · idle")
        // The new session's cwd is the chosen project's folder; beta is one of the two folders
        // that AppTest creates.
        assertEquals(folder.root.path + "/beta", server.sessions[state.selectedId]!!.getString("cwd"))
    }

    @Test fun sendsMessages() {
        open()
        type("Mensaje", "hola")
        click("Enviar")
        type("Mensaje", "adiós")
        click("Enviar")
        // The response panel joins the messages with line breaks, so both messages appear in the
        // order they were sent.
        waitFor("hola\nadiós")
    }

    @Test fun interrupts() {
        open()
        click("Interrumpir")
        waitFor("uno · interrupted")
    }

    @Test fun showsAFileOrTheServersError() {
        folder.newFile("notas.txt").writeText("Texto de las notas")
        open()
        type("Ruta del archivo", "notas.txt")
        click("Abrir")
        waitFor("Texto de las notas")
        type("Ruta del archivo", "nada.txt")
        click("Abrir")
        waitFor("No existe el archivo nada.txt.")
    }

    @Test fun bindsToACandidate() {
        open("candidates", JSONArray("""[{"id":"t7","name":"Hilo siete"}]"""))
        click("Vincular a Hilo siete")
        waitFor("Hilo: t7")
    }

    @Test fun acceptsADecision() {
        open("pending", JSONArray("""[{"id":"p1","title":"¿Borrar?"}]"""))
        click("Aceptar")
        // The request leaves the list only when the updated session comes back from the server.
        rule.waitUntil(5_000) { state.sessions.single().pending.isEmpty() }
        assertEquals("accept", server.answers["p1"]!!.getString("decision"))
    }

    @Test fun answersQuestionsWithTheSecretMasked() {
        open("pending", JSONArray("""[{"id":"p2","title":"Datos","questions":[{"id":"q1","question":"Color",
            "options":[{"label":"Rojo"}]},{"id":"q2","question":"Clave","isSecret":true}]}]"""))
        click("Rojo")
        type("Clave", "1234")
        // The masked field draws bullets, so the typed digits must not appear as text anywhere.
        rule.onNodeWithText("1234").assertDoesNotExist()
        click("Responder")
        rule.waitUntil(5_000) { state.sessions.single().pending.isEmpty() }
        // Options arrive as objects with a label, and each answer reaches the server as a list
        // keyed by question id.
        assertEquals("""{"q1":["Rojo"],"q2":["1234"]}""", "${server.answers["p2"]!!.getJSONObject("answers")}")
    }

    @Test fun scrollEventsMoveThePanel() {
        open("panel", JSONObject().put("kind", "response").put("title", "Respuesta").put("body", "línea\n".repeat(200)))
        // Reads the panel's scroll offset from the scroll range semantics.
        fun position() = rule.onNodeWithText("línea", substring = true).fetchSemanticsNode().config[VerticalScrollAxisRange].value()
        // "s1" is the id given to the first session added.
        server.emit(JSONObject("""{"type":"panel.scroll","sessionId":"s1","direction":"down"}"""))
        rule.waitUntil(5_000) { position() > 0 }
        server.emit(JSONObject("""{"type":"panel.scroll","sessionId":"s1","direction":"up"}"""))
        // One step down followed by one step up returns the panel to exactly 0.
        rule.waitUntil(5_000) { position() == 0f }
    }
}
