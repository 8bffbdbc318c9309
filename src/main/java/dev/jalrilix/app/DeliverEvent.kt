package dev.jalrilix.app

import org.json.JSONObject

/**
 * Identity check, so a replaced Api instance is ignored even if equal.
 */
internal fun deliverEvent(model: AppViewModel, network: Api, event: JSONObject) {
    // Ignore events coming from a connection that is no longer the active one.
    if (model.api === network) {
        model.event(event)
    }
}
