/*
 * Runs a block and reports any failure through the view model's error message.
 */
package dev.jalrilix.app

import java.util.concurrent.CancellationException

internal suspend fun perform(
    model: AppViewModel,
    block: suspend () -> Unit,
) {
    try {
        block()
    } catch (error: CancellationException) {
        // Rethrown so coroutine cancellation keeps propagating.
        throw error
    } catch (error: Exception) {
        model.error(error.message ?: "No se pudo completar la acción.")
    }
}
