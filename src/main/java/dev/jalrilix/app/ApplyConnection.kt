/*
 * Applies a connection status change from the active network: success resets backoff to one
 * second, loss stops voice and schedules a retry.
 */
package dev.jalrilix.app

import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

internal fun applyConnection(model: AppViewModel, network: Api, connected: Boolean) {
    // Reports from a replaced connection must not alter state.
    if (model.api !== network) return
    model.mutable.update { it.copy(connected = connected) }
    if (connected) {
        model.backoff = 1_000
        model.reconnect?.cancel()
    } else {
        if (model.mutable.value.voiceOn) model.stopVoice()
        model.reconnect?.cancel()
        model.reconnect = model.viewModelScope.launch { reconnectAfterBackoff(model, network) }
    }
}
