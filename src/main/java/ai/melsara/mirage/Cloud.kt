/*
 * Links the device to a remote service that reports calls with transcripts and analysis. It stores
 * a forwarding number and bearer key in shared preferences, builds call-forwarding codes and dials
 * them, and fetches the call log over HTTP, caching the raw JSON in a file. It also posts bridge
 * events. sync runs on a worker thread: it parses the body before caching it, then notifyNew
 * compares call start times against a stored "cloud_seen" watermark. save stores credentials and
 * calls schedule, which registers or cancels a periodic persisted job depending on whether a key
 * exists. Failures are written to preferences ("cloud_error", "last_error") rather than thrown.
 */
package ai.melsara.mirage

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.telecom.TelecomManager
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import kotlin.concurrent.thread
import org.json.JSONException
import org.json.JSONObject

object Cloud {
    /**
     * Read once when the object is first initialised, so setting the system property after Cloud
     * is first used has no effect.
     */
    private val BASE = System.getProperty("mirage.cloud") ?: "https://cloud-service.example"
    /**
     * The same id is used to look up, cancel and schedule the job, so it must stay fixed for an
     * existing persisted job to be found again.
     */
    private const val JOB_ID = 4201
    private const val CHANNEL = "cloud"
    /**
     * Calls flagged urgent are posted on this high-importance channel, and all other calls go to
     * CHANNEL.
     */
    private const val CHANNEL_URGENT = "cloud_urgent"

    // Call forwarding codes
    const val FORWARD_OFF = "##004#"
    /**
     * These follow the GSM code format: ##004# clears all conditional forwarding, and *#61#
     * queries no-answer forwarding.
     */
    const val FORWARD_STATUS = "*#61#"
    /**
     * The number is inserted verbatim, so forwardNoAnswer("+100") yields "**61*+100#". save strips
     * other characters beforehand.
     */
    fun forwardNoAnswer(n: String) = "**61*$n#"
    fun forwardBusy(n: String) = "**67*$n#"

    /** Place the call directly when allowed, otherwise open the dialer with the code. */
    fun dial(c: Context, code: String) {
        // fromParts encodes the '#' characters, so they stay part of the number instead of being
        // read as a URI fragment.
        val uri = Uri.fromParts("tel", code, null)
        if (c.checkSelfPermission(Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
            // Any exception from placeCall is swallowed and falls through to the dialer. Only on
            // success does dial return early, which is a non-local return from the inline lambda.
            runCatching { c.getSystemService(TelecomManager::class.java).placeCall(uri, null) }
                .onSuccess { return }
        }
        // NEW_TASK is required because c may be a non-Activity context.
        c.startActivity(Intent(Intent.ACTION_DIAL, uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    private fun prefs(c: Context) = c.getSharedPreferences("mirage", Context.MODE_PRIVATE)
    private fun file(c: Context) = File(c.filesDir, "cloud_calls.json")

    /**
     * An empty string means the value is not configured. A blank key makes sync, postBridge and
     * waitAnswered do nothing and makes scheduleOrThrow cancel the job.
     */
    fun number(c: Context) = prefs(c).getString("cloud_number", "") ?: ""
    fun key(c: Context) = prefs(c).getString("cloud_key", "") ?: ""
    fun lastSync(c: Context) = prefs(c).getLong("cloud_synced", 0L)
    fun lastError(c: Context) = prefs(c).getString("cloud_error", null)

    fun showDeviceBot(c: Context) = prefs(c).getBoolean("show_device_bot", false)
    fun setShowDeviceBot(c: Context, on: Boolean) = prefs(c).edit().putBoolean("show_device_bot", on).apply()

    fun save(c: Context, number: String, key: String) {
        prefs(c).edit()
            .putString("cloud_number", number.filter { it.isDigit() || it == '+' })
            .putString("cloud_key", key.trim())
            .apply()
        // apply updates the in-memory preferences immediately, so the key(c) check inside schedule
        // already sees the new key.
        schedule(c)
    }

    /**
     * A missing cache file or malformed JSON yields an empty list instead of an error.
     */
    fun calls(c: Context): List<CloudCall> =
        runCatching { parse(file(c).readText()) }.getOrDefault(emptyList())

    @Throws(JSONException::class)
    fun parse(json: String): List<CloudCall> {
        // The whole parse throws if "calls" is absent or if any element is not an object. One bad
        // entry therefore discards the entire list.
        val arr = JSONObject(json).getJSONArray("calls")
        return (0 until arr.length()).map { i ->
            val call = arr.getJSONObject(i)
            val msg = call.optJSONObject("message")
            val intel = call.optJSONArray("intel")
            val lines = call.optJSONArray("transcript")
            val a = call.optJSONObject("analysis")
            val v = call.optJSONObject("voice")
            CloudCall(
                id = call.optString("id"),
                from = call.optString("from"),
                start = call.optLong("start"),
                end = if (call.isNull("end")) null else call.optLong("end"),
                kind = call.optString("kind", "UNKNOWN"),
                urgent = call.optBoolean("urgent"),
                message = msg?.let { o -> o.keys().asSequence().associateWith { o.optString(it) } }.orEmpty(),
                intel = intel?.let { arr ->
                    (0 until arr.length()).map { j -> arr.getJSONObject(j).let { it.optString("type") to it.optString("value") } }
                }.orEmpty(),
                transcript = lines?.let { arr ->
                    (0 until arr.length()).map { j -> arr.getJSONObject(j).let { it.optString("who") to it.optString("text") } }
                }.orEmpty(),
                category = a?.optString("category")?.takeIf { it.isNotBlank() } ?: call.optString("kind", "UNKNOWN"),
                subtype = a?.optString("subtype").orEmpty(),
                identity = a?.optString("identity").orEmpty(),
                summary = a?.optString("summary").orEmpty(),
                risk = a?.optString("risk").orEmpty(),
                isRobot = a?.takeIf { it.has("isRobot") }?.optBoolean("isRobot"),
                robotReason = a?.optString("robotReason").orEmpty(),
                speakerId = v?.optString("speakerId").orEmpty(),
                speakerMatches = v?.optJSONArray("matches")?.length() ?: 0,
            )
        }
    }

    /** Fetch the call log, cache it, and raise a notification for anything new. */
    fun sync(c: Context, done: (Boolean) -> Unit = {}) {
        val key = key(c)
        // With no key, done(false) runs synchronously on the caller's thread. Otherwise done runs
        // later on the worker thread.
        if (key.isBlank()) return done(false)
        // The worker keeps only the application context, which outlives any Activity that was
        // passed in.
        val app = c.applicationContext
        thread(name = "mirage-cloud") {
            runCatching {
                val conn = (URL("$BASE/api/calls").openConnection() as HttpURLConnection).apply {
                    connectTimeout = 10_000
                    readTimeout = 15_000
                    setRequestProperty("Authorization", "Bearer $key")
                }
                // The connection is released on every path.
                val body = try {
                    val code = conn.responseCode
                    // A 401 is stored as the bare message "401", while other statuses are stored
                    // as, for example, "HTTP 503".
                    if (code == 401) error("401")
                    if (code != 200) error("HTTP $code")
                    conn.inputStream.bufferedReader().use { it.readText() }
                } finally { conn.disconnect() }

                // Parsing first means an invalid body throws before it can overwrite the cached
                // file, which keeps the previous cache.
                val calls = parse(body)
                file(app).writeText(body)
                prefs(app).edit().putLong("cloud_synced", System.currentTimeMillis()).remove("cloud_error").apply()
                // If notifyNew throws, the cache and sync time are already saved, but the sync is
                // still reported as failed.
                notifyNew(app, calls)
            }.onFailure {
                prefs(app).edit().putString("cloud_error", it.message ?: it.javaClass.simpleName).apply()
            }.onSuccess { done(true) }.onFailure { done(false) }
        }
    }

    /** Post the caller's number to the bridge endpoint. Fire-and-forget. */
    fun reportBridge(c: Context, from: String) =
        postBridge(c, JSONObject().put("from", from))

    /** Send the caller's number and contact name to the cloud. */
    fun reportCaller(c: Context, number: String, name: String) =
        postBridge(c, JSONObject().put("number", number).put("name", name), "/api/caller")

    /** Tell the cloud the legs merged. */
    fun reportMerged(c: Context) = postBridge(c, JSONObject().put("merged", true))

    /**
     * Poll the cloud bridge until it reports the call answered or [timeoutMs] passes, then run [then].
     */
    fun waitAnswered(c: Context, timeoutMs: Long, then: () -> Unit) {
        // The key is read once up front. If it is blank, the loop never runs and then fires
        // immediately.
        val key = key(c)
        thread(name = "mirage-bridge-wait") {
            // Each poll can take up to 2 s to connect, 2 s to read and 250 ms of sleep, so the
            // wait can overrun timeoutMs by about one poll.
            val deadline = System.currentTimeMillis() + timeoutMs
            while (key.isNotBlank() && System.currentTimeMillis() < deadline) {
                val answered = runCatching {
                    val conn = (URL("$BASE/api/bridge").openConnection() as HttpURLConnection).apply {
                        connectTimeout = 2000; readTimeout = 2000
                        setRequestProperty("Authorization", "Bearer $key")
                    }
                    // A non-200 status, a missing "answered" field or any exception all count as
                    // not answered.
                    val ok = conn.responseCode == 200 && JSONObject(conn.inputStream.bufferedReader().use { it.readText() }).optBoolean("answered")
                    conn.disconnect()
                    ok
                }.getOrDefault(false)
                if (answered) break
                Thread.sleep(250)
            }
            // then runs on the worker thread whether the call was answered or the wait timed out,
            // and callers cannot tell which.
            then()
        }
    }

    /**
     * reportBridge and reportMerged use the default path. Response status and errors are ignored.
     */
    private fun postBridge(c: Context, body: JSONObject, path: String = "/api/bridge") {
        val key = key(c)
        if (key.isBlank()) return
        thread(name = "mirage-bridge") {
            runCatching {
                val conn = (URL("$BASE$path").openConnection() as HttpURLConnection).apply {
                    connectTimeout = 3000
                    readTimeout = 3000
                    requestMethod = "POST"
                    doOutput = true
                    setRequestProperty("Authorization", "Bearer $key")
                    setRequestProperty("Content-Type", "application/json")
                }
                conn.outputStream.use { it.write(body.toString().toByteArray()) }
                // Reading responseCode makes the request complete before disconnect. The value
                // itself is discarded.
                conn.responseCode
                conn.disconnect()
            }
        }
    }

    // Notify only on calls that arrived after the last one we told the user about.
    // A fresh install records a baseline instead of spraying notifications for history.
    private fun notifyNew(c: Context, calls: List<CloudCall>) {
        val p = prefs(c)
        // A value of -1 means no baseline has been recorded yet.
        val seen = p.getLong("cloud_seen", -1L)
        // Calls without an end time are still in progress and never count toward the baseline; if
        // no call has ended, the baseline is 0, so the first call that ends is notified.
        val latest = calls.filter { it.end != null }.maxOfOrNull { it.start } ?: 0L
        // The first sync only records the baseline. For example, ended calls starting at 100 and
        // 200 set seen to 200 with no notification. A later ended call at 300 is notified and
        // moves seen to 300.
        if (seen < 0) {
            if (latest > seen) p.edit().putLong("cloud_seen", latest).apply()
            return
        }

        val nm = c.getSystemService(NotificationManager::class.java)
        // Re-creating an existing channel does not reset its importance or the user's settings, so
        // doing this on every sync is harmless.
        nm.createNotificationChannel(NotificationChannel(CHANNEL, c.getString(R.string.cloud_notif_channel), NotificationManager.IMPORTANCE_LOW))
        nm.createNotificationChannel(NotificationChannel(CHANNEL_URGENT, c.getString(R.string.cloud_notif_urgent_channel), NotificationManager.IMPORTANCE_HIGH))

        // The comparison is strictly greater-than, so a call starting exactly at seen is not
        // notified again.
        calls.filter { it.end != null && it.start > seen }.forEach { call ->
            val summary = call.summary.ifBlank {
                call.message.let { listOfNotNull(it["name"], it["company"], it["purpose"]).joinToString(" · ") }
            }.ifBlank { call.transcript.lastOrNull { it.first == "caller" }?.second.orEmpty() }
            // Urgent calls use the high-importance channel, and the title shows the category label
            // and the number, or a hidden-number text when the number is blank.
            val n = Notification.Builder(c, if (call.urgent) CHANNEL_URGENT else CHANNEL)
                .setSmallIcon(R.drawable.ic_stat_shield)
                .setContentTitle(c.getString(R.string.cloud_notif_title, c.getString(kindLabel(call.category)), call.from.ifBlank { c.getString(R.string.hidden_number) }))
                .setContentText(summary)
                .setStyle(Notification.BigTextStyle().bigText(summary))
                .setContentIntent(PendingIntent.getActivity(c, 0, Intent(c, MainActivity::class.java), PendingIntent.FLAG_IMMUTABLE))
                .setAutoCancel(true)
                .build()
            // Using the id's hash as the notification id means a repeated call id replaces its
            // notification. A failure here is ignored so the remaining calls are still posted.
            runCatching { nm.notify(call.id.hashCode(), n) }
        }
        // The watermark only moves forward.
        if (latest > seen) p.edit().putLong("cloud_seen", latest).apply()
    }

    /**
     * Any string not listed, including "UNKNOWN", maps to kind_unknown.
     */
    fun kindLabel(kind: String): Int = when (kind) {
        "SCAM" -> R.string.kind_scam
        "DELIVERY" -> R.string.kind_delivery
        "WORK" -> R.string.kind_work
        "SURVEY" -> R.string.kind_survey
        "SALES" -> R.string.kind_sales
        "PERSONAL" -> R.string.kind_personal
        "AD" -> R.string.kind_ad
        else -> R.string.kind_unknown
    }

    /** The sync job only runs when there's a key. Idempotent. Failures are recorded, not thrown. */
    fun schedule(c: Context) {
        runCatching { scheduleOrThrow(c) }.onFailure { recordError(c, "schedule", it) }
    }

    /**
     * Record a failure for later display. Synchronous, so it is stored before the caller goes on.
     */
    fun recordError(c: Context, where: String, e: Throwable) {
        // Location of the first stack frame in the app's own package.
        val at = e.stackTrace.firstOrNull { it.className.startsWith("ai.melsara") }
            ?.let { " @${it.fileName}:${it.lineNumber}" }.orEmpty()
        // commit writes synchronously. The entry looks like "schedule: SecurityException: msg
        // @Cloud.kt:258" and is cut to 400 characters.
        prefs(c).edit()
            .putString("last_error", "$where: ${e.javaClass.simpleName}: ${e.message}$at".take(400))
            .commit()
    }
    fun lastAppError(c: Context): String? = prefs(c).getString("last_error", null)
    fun clearAppError(c: Context) = prefs(c).edit().remove("last_error").apply()

    private fun scheduleOrThrow(c: Context) {
        val scheduler = c.getSystemService(JobScheduler::class.java)
        // Without a key, any existing job is cancelled and nothing is scheduled.
        if (key(c).isBlank()) return scheduler.cancel(JOB_ID)
        // An already pending job is left alone, so repeated calls do not restart its period, but
        // changes to the JobInfo below do not reach an existing job.
        if (scheduler.getPendingJob(JOB_ID) != null) return
        // setPersisted requires the RECEIVE_BOOT_COMPLETED permission or schedule throws, and
        // schedule records that failure. Fifteen minutes is the platform's minimum periodic
        // interval.
        scheduler.schedule(
            JobInfo.Builder(JOB_ID, ComponentName(c, CloudSyncJob::class.java))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setPeriodic(15 * 60 * 1000L)
                .setPersisted(true)
                .build()
        )
    }
}
