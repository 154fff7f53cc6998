/*
 * Keeps every BotCall as <id>.json, with an optional <id>.wav recording, under a bot folder in the
 * app's private files directory, which dir() creates on each use.
 */
package ai.melsara.mirage.bot

import android.content.Context
import java.io.File
import org.json.JSONObject

object BotRecords {
    fun dir(c: Context) = File(c.filesDir, "bot").apply { mkdirs() }
    fun wav(c: Context, id: String) = File(dir(c), "$id.wav")
    fun save(c: Context, b: BotCall) =
        File(dir(c), "${b.id}.json").writeText(b.json().toString())
    fun list(c: Context): List<BotCall> =
        (dir(c).listFiles { f -> f.extension == "json" } ?: emptyArray())
            .mapNotNull { runCatching { BotCall.from(JSONObject(it.readText())) }.getOrNull() }
            .sortedByDescending { it.start }
    fun delete(c: Context, id: String) {
        // Both deletes ignore their result, so a missing JSON or wav file is not an error.
        File(dir(c), "$id.json").delete(); wav(c, id).delete()
    }
}
