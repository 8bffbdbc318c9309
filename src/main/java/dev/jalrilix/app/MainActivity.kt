/*
 * Hosts the app's single Compose screen in a fixed dark theme, passing it the view model's state
 * and a microphone click handler. Voice starts only once RECORD_AUDIO is granted, either already
 * or through the runtime request, and is stopped whenever the activity stops.
 */
package dev.jalrilix.app

import android.Manifest
import android.content.pm.PackageManager
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.lifecycle.compose.collectAsStateWithLifecycle

class MainActivity : ComponentActivity() {
    private val model: AppViewModel by viewModels()
    /**
     * Registered as a field so it exists before the activity starts; a denial sends a Spanish
     * error message through the model instead of starting voice.
     */
    private val microphone = registerForActivityResult(ActivityResultContracts.RequestPermission()) {
        if (it) model.startVoice() else model.error("Permite el micrófono para utilizar la voz.")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            MaterialTheme(colorScheme = darkColorScheme(primary = Color(0xFF6EE7BF), background = Color(0xFF101923), surface = Color(0xFF17232F))) {
                Surface(Modifier.fillMaxSize()) {
                    val state by model.state.collectAsStateWithLifecycle()
                    // Remembered per activity instance so AppScreen gets the same lambda across
                    // recompositions.
                    val clickMicrophone = remember(this@MainActivity) {
                        {
                            if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) model.startVoice()
                            else microphone.launch(Manifest.permission.RECORD_AUDIO)
                        }
                    }
                    AppScreen(state, model, clickMicrophone)
                }
            }
        }
    }

    /**
     * Voice is stopped before the superclass call so recording does not go on while the activity
     * is not visible.
     */
    override fun onStop() { model.stopVoice(); super.onStop() }
}
