package dev.jalrilix.app

import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import org.json.JSONObject
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/**
 * The README's start: the app beside the stand-in server, driven by lines on standard input:
 * "type LABEL=TEXT", "click TEXT", "emit EVENT_JSON", "wait SECONDS", "allow" or "deny" (the permission dialog), "quit"; the screen is printed after each.
 */
class Start : AppTest() {
    @Test fun start() {
        println("Servidor: ${server.url} Token: secreto. Proyectos en ${folder.root}")
        generateSequence(::readLine).takeWhile { it != "quit" }.forEach { line ->
            val argument = line.substringAfter(" ")
            runCatching {
                when (line.substringBefore(" ")) {
                    "type" -> type(argument.substringBefore("="), argument.substringAfter("="))
                    "click" -> click(argument)
                    "emit" -> server.emit(JSONObject(argument))
                    "wait" -> advance(argument.toLong())
                    "allow", "deny" -> shadowOf(rule.activity).lastRequestedPermission.let {
                        rule.activity.onRequestPermissionsResult(it.requestCode, it.requestedPermissions, intArrayOf(if (line == "allow") 0 else -1))
                    }
                }
                Thread.sleep(300)
                rule.waitForIdle()
            }.onFailure { println(it.message) }
            println(rule.onRoot().printToString())
        }
    }
}
