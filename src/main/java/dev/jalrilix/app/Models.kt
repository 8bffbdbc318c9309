/*
 * Builds Session values from server JSON, with a helper that treats a missing array as empty so
 * optional lists need no null checks.
 */
package dev.jalrilix.app

import org.json.JSONArray
import org.json.JSONObject

/**
 * A null receiver gives an empty list; any element that is not an object makes getJSONObject
 * throw.
 */
fun JSONArray?.objects(): List<JSONObject> = this?.let { List(it.length()) { index -> it.getJSONObject(index) } } ?: emptyList()

/**
 * Required fields use getString and throw JSONException when absent; optional ones fall back to
 * Panel(), an empty detail or a false isSecret.
 */
fun sessionFromJson(o: JSONObject): Session = Session(
    id = o.getString("id"), name = o.getString("name"), cwd = o.getString("cwd"), status = o.getString("status"),
    // A missing, null or blank thread id means no thread yet
    threadId = if (o.isNull("threadId")) null else o.optString("threadId").takeIf { it.isNotBlank() },
    panel = o.optJSONObject("panel")?.let { Panel(it.getString("kind"), it.getString("title"), it.getString("body")) } ?: Panel(),
    pending = o.optJSONArray("pending").objects().map { pending -> Pending(
        pending.getString("id"), pending.getString("title"), pending.optString("detail"),
        pending.optJSONArray("questions").objects().map { question -> Question(
            question.getString("id"), question.getString("question"),
            question.optJSONArray("options").objects().map { option -> option.getString("label") },
            question.optBoolean("isSecret")) } ) },
    candidates = o.optJSONArray("candidates").objects().map { Candidate(it.getString("id"), it.getString("name")) })
