/*
 * Lists every call that CallService holds, each with a name or shown number, a state line and
 * buttons that fit that state, and rebuilds the whole list on each change. While resumed, the
 * screen is the service's onChange hook, so call state, audio and removal events redraw it. A
 * missing service or an empty call list finishes it.
 */
package ai.melsara.mirage.calls

import ai.melsara.mirage.Contacts
import ai.melsara.mirage.R
import ai.melsara.mirage.Screen
import ai.melsara.mirage.Store
import ai.melsara.mirage.core.Settings
import ai.melsara.mirage.shownNumber

import android.telecom.Call
import android.telecom.CallAudioState
import android.telecom.VideoProfile

/** The in-call screen: each call that the app's in-call service holds, with its controls. */
class InCallActivity : Screen() {
    override fun onResume() { super.onResume(); CallService.onChange = ::render; render() }
    override fun onPause() { CallService.onChange = null; super.onPause() }

    fun render() {
        // Clearing and rebuilding everything means no button stays tied to an earlier call state.
        root.removeAllViews()
        val service = CallService.instance
        val calls = service?.calls.orEmpty()
        // After a hang-up, onCallRemoved redraws with no calls left, and the screen closes here.
        if (service == null || calls.isEmpty()) return finish()
        val s = Store(this).settings()
        for (call in calls) show(service, call, s)
    }

    @Suppress("DEPRECATION")
    private fun show(service: CallService, call: Call, s: Settings) {
        val number = service.number(call)
        text(Contacts.name(this, number) ?: shownNumber(this, number, s), size = 24f, bold = true)
        text(getString(when (call.state) {
            Call.STATE_RINGING -> R.string.incall_incoming
            // Every state before the call connects reads as dialing; any unlisted state, such as
            // STATE_ACTIVE, falls to active.
            Call.STATE_NEW, Call.STATE_DIALING, Call.STATE_CONNECTING, Call.STATE_SELECT_PHONE_ACCOUNT, Call.STATE_PULLING_CALL -> R.string.incall_dialing
            Call.STATE_HOLDING -> R.string.incall_holding
            Call.STATE_DISCONNECTING, Call.STATE_DISCONNECTED -> R.string.incall_ended
            else -> R.string.incall_active
        }), color = R.color.muted)
        val row = horizontal()
        when (call.state) {
            Call.STATE_RINGING -> {
                button(R.string.btn_answer, row) { call.answer(VideoProfile.STATE_AUDIO_ONLY) }
                button(R.string.btn_decline, row) { call.reject(false, null) }
                button(R.string.btn_bot, row) { service.bot(call, number) }
            }
            Call.STATE_DISCONNECTING, Call.STATE_DISCONNECTED -> {}
            else -> button(R.string.btn_hangup, row) { call.disconnect() }
        }
        if (call.state == Call.STATE_ACTIVE) {
            val audio = service.callAudioState
            // Each audio button sets the opposite of the current state; with no audio state yet,
            // Mute and Speaker are offered.
            if (audio?.isMuted == true) button(R.string.btn_unmute, row) { service.setMuted(false) }
            else button(R.string.btn_mute, row) { service.setMuted(true) }
            if (audio?.route == CallAudioState.ROUTE_SPEAKER) button(R.string.btn_speaker_off, row) { service.setAudioRoute(CallAudioState.ROUTE_WIRED_OR_EARPIECE) }
            else button(R.string.btn_speaker, row) { service.setAudioRoute(CallAudioState.ROUTE_SPEAKER) }
        }
        // A bot-run call offers Take over, which ends the bot session and keeps the call.
        if (call in service.sessions) {
            text(getString(R.string.bot_talking), color = R.color.jade)
            button(R.string.btn_take_over) { service.takeOver(call) }
        }
        if (call in service.suggested) button(R.string.bridge_suggest) { service.bridge(call) }
        // The stored value is a string resource; only bridge_failed shows in red.
        service.bridges[call]?.let { text(getString(it), color = if (it == R.string.bridge_failed) R.color.red else R.color.jade) }
    }
}
