/*
 * Holds one finished bot call and converts it to and from JSON with org.json, so json() and from()
 * must use the same keys and change together. Required keys (id, number, start, durationMs,
 * callerSpeechMs, linesSpoken, capture) throw when missing, while voice, lines, kind, scenario,
 * language, transcript, message and intel fall back to defaults or empty values, so records
 * written without them still load.
 */
package ai.melsara.mirage.bot

import org.json.JSONArray
import org.json.JSONObject

// One completed bot engagement.
data class BotCall(
    val id: String,
    val number: String,
    val start: Long,
    val durationMs: Long,
    val callerSpeechMs: Long,   // how long the caller spoke, in ms
    val linesSpoken: Int,
    val voice: String,
    val capture: String,
    val lines: List<Pair<String, Long>>,   // (our line, caller-speech ms after it)
    val kind: String = "UNKNOWN",          // what Mirage thought this caller was
    val scenario: String = "UNKNOWN",      // which scenario ran
    val language: String = "YUE",          // persona language
    val transcript: List<Pair<String, String>> = emptyList(),   // (who, text)
    val message: Map<String, String> = emptyMap(),
    val intel: List<Pair<String, String>> = emptyList()
) {
    /**
     * Each pair becomes a small object with named fields: lines as text and callerMsAfter,
     * transcript as who and text, and intel as type and value. The message map becomes one nested
     * object with one entry per map key.
     */
    fun json(): JSONObject = JSONObject()
        .put("id", id).put("number", number).put("start", start)
        .put("durationMs", durationMs).put("callerSpeechMs", callerSpeechMs)
        .put("linesSpoken", linesSpoken).put("voice", voice).put("capture", capture)
        .put("lines", JSONArray(lines.map {
            JSONObject().put("text", it.first).put("callerMsAfter", it.second)
        }))
        .put("kind", kind).put("scenario", scenario).put("language", language)
        .put("transcript", JSONArray(transcript.map {
            JSONObject().put("who", it.first).put("text", it.second)
        }))
        .put("message", JSONObject(message))
        .put("intel", JSONArray(intel.map {
            JSONObject().put("type", it.first).put("value", it.second)
        }))

    companion object {
        // getString, getLong and getInt throw JSONException when a required key is missing or
        // cannot be read as that type, so a single bad field fails the whole record rather than
        // producing a partly filled BotCall.
        fun from(o: JSONObject): BotCall {
            val arr = o.optJSONArray("lines")
            return BotCall(
                o.getString("id"), o.getString("number"), o.getLong("start"),
                o.getLong("durationMs"), o.getLong("callerSpeechMs"),
                o.getInt("linesSpoken"), o.optString("voice"), o.getString("capture"),
                arr?.let { (0 until it.length()).map { i ->
                    val x = it.getJSONObject(i)
                    // Inside each element both fields are required, so one malformed line entry
                    // makes the whole parse fail instead of being skipped.
                    x.getString("text") to x.getLong("callerMsAfter")
                } } ?: emptyList(),
                o.optString("kind", "UNKNOWN"),
                o.optString("scenario", "UNKNOWN"),
                o.optString("language", "YUE"),
                o.optJSONArray("transcript")?.let { tarr ->
                    (0 until tarr.length()).map { i ->
                        val x = tarr.getJSONObject(i)
                        // Transcript entries keep their order from the array, so the conversation
                        // replays in the sequence it was stored.
                        x.getString("who") to x.getString("text")
                    }
                } ?: emptyList(),
                message = o.optJSONObject("message")?.let { m ->
                    m.keys().asSequence().associateWith { m.getString(it) }
                } ?: emptyMap(),
                intel = o.optJSONArray("intel")?.let { iarr ->
                    (0 until iarr.length()).map { i ->
                        val x = iarr.getJSONObject(i)
                        // Intel pairs are read in the same type and value order that json() wrote
                        // them.
                        x.getString("type") to x.getString("value")
                    }
                } ?: emptyList()
            )
        }
    }
}
