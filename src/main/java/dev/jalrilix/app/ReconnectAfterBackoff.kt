package dev.jalrilix.app

import kotlinx.coroutines.delay

internal suspend fun reconnectAfterBackoff(model: AppViewModel, network: Api) {
    // Waits before doubling: retries wait 1, 2, 4, 8, 16, then 30 seconds.
    delay(model.backoff)
    // Double the wait for the next attempt, capped at 30 seconds.
    model.backoff = (model.backoff * 2).coerceAtMost(30_000)
    model.listen(network)
}
