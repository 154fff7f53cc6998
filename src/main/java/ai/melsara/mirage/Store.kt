package ai.melsara.mirage

import ai.melsara.mirage.core.Action
import ai.melsara.mirage.core.AssistantPrefs
import ai.melsara.mirage.core.CONFIGURABLE
import ai.melsara.mirage.core.Category
import ai.melsara.mirage.core.DEFAULT_ACTIONS
import ai.melsara.mirage.core.PhoneNumbers
import ai.melsara.mirage.core.REPEAT_WINDOW_MS
import ai.melsara.mirage.core.Region
import ai.melsara.mirage.core.Settings

import android.content.Context
import java.io.File

/** How a caller's number is shown under [s]: grouped for display, else as the hidden number. */
fun shownNumber(c: Context, number: String, s: Settings): String =
    PhoneNumbers.normalize(number, s.region, s.overseasCode)?.let(PhoneNumbers::display) ?: c.getString(R.string.hidden_number)

/** What the user set (SharedPreferences `mirage`) and the call log (a file in filesDir, one entry a line). */
class Store(c: Context) {
    private val p = c.getSharedPreferences("mirage", Context.MODE_PRIVATE)
    private val logFile = File(c.filesDir, "call_log.tsv")

    fun settings(): Settings {
        val d = Settings()
        return Settings(
            region = p.getString("region", null)?.let { Region.valueOf(it) } ?: d.region,
            overseasCode = p.getString("overseas_code", null) ?: d.overseasCode,
            actions = DEFAULT_ACTIONS + CONFIGURABLE.mapNotNull { cat -> p.getString("action_$cat", null)?.let { cat to Action.valueOf(it) } },
            silenceStrangers = p.getBoolean("silence_strangers", d.silenceStrangers),
            allowRepeated = p.getBoolean("allow_repeated", d.allowRepeated),
            allowlist = p.getStringSet("allowlist", null) ?: d.allowlist,
            blocklist = p.getStringSet("blocklist", null) ?: d.blocklist,
        )
    }

    fun setRegion(r: Region) = p.edit().putString("region", r.name).apply()
    fun setOverseasCode(code: String) = p.edit().putString("overseas_code", code).apply()
    fun setAction(cat: Category, a: Action) = p.edit().putString("action_$cat", a.name).apply()
    fun setSilenceStrangers(on: Boolean) = p.edit().putBoolean("silence_strangers", on).apply()
    fun setAllowRepeated(on: Boolean) = p.edit().putBoolean("allow_repeated", on).apply()

    fun addAllow(number: String) = edit("allowlist") { it + number.trim() }
    fun removeAllow(number: String) = edit("allowlist") { it - number }
    fun addBlock(number: String) = edit("blocklist") { it + number.trim() }
    fun removeBlock(number: String) = edit("blocklist") { it - number }

    private fun edit(key: String, change: (Set<String>) -> Set<String>) =
        p.edit().putStringSet(key, change(p.getStringSet(key, null).orEmpty())).apply()

    @Synchronized fun log(e: LogEntry) =
        logFile.appendText(listOf(e.time, e.number, e.category, e.action, e.answerFailed, e.toCloud).joinToString("\t") + "\n")

    /** The logged calls, oldest first; a line that can't be read is passed over. */
    @Synchronized fun entries(): List<LogEntry> = if (!logFile.exists()) emptyList() else logFile.readLines().mapNotNull { line ->
        runCatching {
            val f = line.split("\t")
            LogEntry(f[0].toLong(), f[1], Category.valueOf(f[2]), Action.valueOf(f[3]), f[4].toBoolean(), f[5].toBoolean())
        }.getOrNull()
    }

    @Synchronized fun clearLog() { logFile.delete() }

    /** A logged call from the same number, compared in E.164 under [s], within the repeat window. */
    fun calledRecently(e164: String, s: Settings): Boolean {
        val since = System.currentTimeMillis() - REPEAT_WINDOW_MS
        return entries().any { it.time >= since && PhoneNumbers.normalize(it.number, s.region, s.overseasCode)?.e164 == e164 }
    }

    fun botVolume(): Int = p.getInt("bot_volume", 100)
    fun setBotVolume(v: Int) = p.edit().putInt("bot_volume", v).apply()

    fun assistant(): AssistantPrefs {
        val d = AssistantPrefs()
        return AssistantPrefs(p.getString("owner", null) ?: d.owner, p.getString("delivery_note", null) ?: d.deliveryNote, p.getBoolean("waste_sales", d.wasteSales))
    }

    fun setAssistant(a: AssistantPrefs) =
        p.edit().putString("owner", a.owner).putString("delivery_note", a.deliveryNote).putBoolean("waste_sales", a.wasteSales).apply()
}
