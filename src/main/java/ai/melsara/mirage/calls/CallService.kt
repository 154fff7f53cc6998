package ai.melsara.mirage.calls

import ai.melsara.mirage.Cloud
import ai.melsara.mirage.Contacts
import ai.melsara.mirage.LogEntry
import ai.melsara.mirage.R
import ai.melsara.mirage.Store
import ai.melsara.mirage.core.Classifier

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.telecom.Call
import android.telecom.CallAudioState
import android.telecom.InCallService
import android.telecom.TelecomManager
import android.telecom.VideoProfile

/**
 * The app's in-call side, as the default phone app. A ringing call that ScreeningService handed to
 * the bot is answered on the speaker and the bot takes it; every other call is shown on the
 * in-call screen, which can also hand a call to the bot or bridge it to the cloud.
 */
class CallService : InCallService() {
    /**
     * Set in onCreate and cleared in onDestroy, so it is null whenever the service is not running;
     * the in-call screen closes itself when it finds null.
     */
    companion object {
        var instance: CallService? = null
        /** The in-call screen's redraw, while it is showing. */
        var onChange: (() -> Unit)? = null
    }

    /** The calls that the bot is running. */
    val sessions = HashMap<Call, BotSession>()
    /** The calls that the cloud should take. */
    val suggested = HashSet<Call>()
    /** Each bridged call's state, as a string resource. */
    val bridges = HashMap<Call, Int>()
    private val main = Handler(Looper.getMainLooper())
    /**
     * Only redraws the screen. It is registered on calls shown on the in-call screen; bot calls
     * get their own callback in bot().
     */
    private val watch = object : Call.Callback() {
        override fun onStateChanged(c: Call, state: Int) { onChange?.invoke() }
    }

    override fun onCreate() { super.onCreate(); instance = this }
    override fun onDestroy() { instance = null; super.onDestroy() }

    override fun onCallAdded(call: Call) {
        val number = number(call)
        // The bot path returns before the redraw callback is registered and before the in-call
        // screen starts. The mark is looked at only for a ringing call, and taking it removes it,
        // so it hands over one call at most.
        @Suppress("DEPRECATION")
        if (call.state == Call.STATE_RINGING && PendingBot.take(number)) return bot(call, number)
        // The suggestion mark is taken first, so it is used up even when no cloud number is saved.
        if (Suggested.take(number) && Cloud.number(this).isNotBlank()) suggested += call
        call.registerCallback(watch)
        startActivity(Intent(this, InCallActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    override fun onCallRemoved(call: Call) {
        // Removing the session from the map means end() runs here only if the bot callback has not
        // already removed it.
        sessions.remove(call)?.end()
        suggested -= call
        bridges -= call
        call.unregisterCallback(watch)
        onChange?.invoke()
    }

    override fun onCallAudioStateChanged(state: CallAudioState) { onChange?.invoke() }

    /**
     * Empty for a call with no handle, the same key that Marks uses for a hidden caller.
     */
    fun number(call: Call): String = call.details?.handle?.schemeSpecificPart.orEmpty()

    /** Answers [call] on the speaker and lets the bot run it once it is active. */
    fun bot(call: Call, number: String) {
        val session = BotSession(this, call, number)
        sessions[call] = session
        // Registered before answer() so the move to ACTIVE is not missed; the bot only starts on
        // ACTIVE, not when the call is answered.
        call.registerCallback(object : Call.Callback() {
            override fun onStateChanged(c: Call, state: Int) {
                if (state == Call.STATE_ACTIVE) session.start()
                if (state == Call.STATE_DISCONNECTED) { session.end(); sessions -= c; c.unregisterCallback(this) }
            }
        })
        call.answer(VideoProfile.STATE_AUDIO_ONLY)
        // The bot talks through the speaker, so the route is switched as soon as the call is
        // answered.
        setAudioRoute(CallAudioState.ROUTE_SPEAKER)
        onChange?.invoke()
    }

    /** Stops the bot and keeps the call. */
    fun takeOver(call: Call) {
        sessions.remove(call)?.end()
        onChange?.invoke()
    }

    /** Calls the cloud number, tells the cloud who is calling, and merges the two calls once the cloud answers. */
    fun bridge(call: Call) {
        val number = number(call)
        val cloud = Cloud.number(this)
        // Clearing the suggestion removes the bridge button on the next redraw.
        suggested -= call
        bridges[call] = R.string.bridge_dialing
        // A ringing caller is answered first, so they stay on the line while the cloud leg dials.
        @Suppress("DEPRECATION")
        if (call.state == Call.STATE_RINGING) call.answer(VideoProfile.STATE_AUDIO_ONLY)
        getSystemService(TelecomManager::class.java).placeCall(Uri.fromParts("tel", cloud, null), Bundle())
        Cloud.reportBridge(this, number)
        Cloud.reportCaller(this, number, Contacts.name(this, number) ?: "")
        onChange?.invoke()
        // Waits up to 30 000 ms for the cloud to answer. The result is posted to the main looper,
        // so the maps and the screen are only touched there.
        Cloud.waitAnswered(this, 30_000) {
            main.post {
                // The cloud leg is another active call whose number equals the saved cloud number
                // character for character.
                @Suppress("DEPRECATION")
                val leg = calls.firstOrNull { it != call && it.state == Call.STATE_ACTIVE && number(it) == cloud }
                if (leg == null) bridges[call] = R.string.bridge_failed else {
                    bridges[call] = R.string.bridge_merging
                    // The merge runs before the cloud is told, and the bridge counts as active
                    // from here on.
                    call.conference(leg)
                    Cloud.reportMerged(this)
                    bridges[call] = R.string.bridge_active
                    val store = Store(this)
                    val d = Classifier.classify(number, store.settings(), { Contacts.contains(this, it) })
                    // Logged with toCloud = true, so the call log shows that the call went to the
                    // cloud.
                    store.log(LogEntry(System.currentTimeMillis(), number, d.category, d.action, toCloud = true))
                }
                onChange?.invoke()
            }
        }
    }
}
