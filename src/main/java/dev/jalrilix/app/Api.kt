package dev.jalrilix.app

import java.util.UUID
import org.json.JSONObject

/**
 * Each call returns a new body with a fresh random requestId.
 */
fun actionBody(): JSONObject = JSONObject().put("requestId", UUID.randomUUID().toString())
