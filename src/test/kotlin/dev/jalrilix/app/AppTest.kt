/*
 * Base class for the Robolectric UI tests. Each test gets MainActivity under a Compose test rule,
 * a temporary folder holding the project folders alfa and beta, and a fresh StandInServer that
 * expects the token "secreto". The helpers find nodes by their visible text, and advance moves the
 * paused main looper's clock forward.
 */
package dev.jalrilix.app

import android.os.Looper
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelProvider.AndroidViewModelFactory
import dev.jalrilix.server.StandInServer
import java.time.Duration
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.rules.TemporaryFolder
import org.junit.rules.TestRule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    // The view model factory keeps the first test's Application.
    @get:Rule(order = -2) val factory = TestRule { base, _ ->
        ReflectionHelpers.setStaticField(AndroidViewModelFactory::class.java, "_instance", null)
        base
    }
    @get:Rule val folder = TemporaryFolder()
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    lateinit var server: StandInServer
    /**
     * The provider returns the model the activity already holds, so it is the same instance the
     * screen uses.
     */
    val model get() = ViewModelProvider(rule.activity)[AppViewModel::class.java]
    val state get() = model.state.value

    @Before fun startServer() {
        folder.newFolder("alfa")
        folder.newFolder("beta")
        server = StandInServer("secreto", folder.root).start()
    }

    @After fun stopServer() = server.stop()

    fun connect(token: String = "secreto") {
        type("URL", server.url)
        type("Token", token)
        click("Conectar")
    }

    /**
     * The node is scrolled into view first because the screen is a scrolling column; the
     * replacement overwrites any existing text.
     */
    fun type(label: String, text: String) = rule.onNodeWithText(label).performScrollTo().performTextReplacement(text)

    /**
     * onNodeWithText needs exactly one match, so the text passed in must be unique on screen.
     */
    fun click(text: String) = rule.onNodeWithText(text).performScrollTo().performClick()

    /**
     * The match is a substring, so "hola\nadiós" can be found inside a longer panel body; after 5
     * seconds without a match it throws.
     */
    fun waitFor(text: String) = rule.waitUntil(5_000) {
        rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    /**
     * Idling for the given time runs delayed main-thread tasks, such as a reconnect waiting for
     * its backoff.
     */
    fun advance(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))
}
