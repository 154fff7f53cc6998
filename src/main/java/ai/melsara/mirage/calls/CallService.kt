package ai.melsara.mirage.calls

import android.telecom.Call
import android.telecom.CallAudioState
import android.telecom.InCallService
import android.telecom.VideoProfile

/** The app's in-call side, as the default phone app: a ringing call that ScreeningService handed to the bot is answered on the speaker and the bot takes it. */
class CallService : InCallService() {
    override fun onCallAdded(call: Call) {
        val number = call.details?.handle?.schemeSpecificPart
        @Suppress("DEPRECATION")
        if (call.state == Call.STATE_RINGING && PendingBot.take(number)) bot(call, number.orEmpty())
    }

    fun bot(call: Call, number: String) {
        val session = BotSession(this, call, number)
        call.registerCallback(object : Call.Callback() {
            override fun onStateChanged(c: Call, state: Int) {
                if (state == Call.STATE_ACTIVE) session.start()
                if (state == Call.STATE_DISCONNECTED) { session.end(); c.unregisterCallback(this) }
            }
        })
        call.answer(VideoProfile.STATE_AUDIO_ONLY)
        setAudioRoute(CallAudioState.ROUTE_SPEAKER)
    }
}
