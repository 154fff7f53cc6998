/*
 * Decides how the platform treats each incoming call, then logs and notifies for anything not
 * simply allowed. The classifier's decision can change in two ways. A call meant for the bot is
 * allowed to ring and marked in Suggested when a cloud number is set and the device bot isn't
 * preferred. It is silenced when the app lacks the dialer role or microphone permission. Calls
 * kept as ANSWER are marked in PendingBot and get no other response flags.
 */
package ai.melsara.mirage

import ai.melsara.mirage.calls.PendingBot
import ai.melsara.mirage.calls.Suggested
import ai.melsara.mirage.core.Action
import ai.melsara.mirage.core.Category
import ai.melsara.mirage.core.Classifier
import ai.melsara.mirage.core.Decision

import android.Manifest
import android.app.role.RoleManager
import android.content.Context
import android.content.pm.PackageManager
import android.telecom.Call
import android.telecom.CallScreeningService

/** Screens incoming calls: rejects, silences, hands to the device bot or lets them ring. A call meant for the bot rings normally when the cloud bot takes it, and is only silenced when the app lacks the dialer role or microphone permission. */
class ScreeningService : CallScreeningService() {
    override fun onScreenCall(details: Call.Details) {
        // Outgoing calls get an empty response, leaving them unchanged.
        if (details.callDirection != Call.Details.DIRECTION_INCOMING) { respondToCall(details, CallResponse.Builder().build()); return }
        val c = this
        val store = Store(c)
        val number = details.handle?.schemeSpecificPart
        // Any failure while reading settings or classifying falls back to a normal, allowed call.
        val d = runCatching {
            store.settings().let { s -> Classifier.classify(number, s, { Contacts.contains(c, it) }, { store.calledRecently(it, s) }) }
        }.getOrDefault(Decision(Category.NORMAL, Action.ALLOW, null))
        val ready = getSystemService(RoleManager::class.java).isRoleHeld(RoleManager.ROLE_DIALER) && checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED
        val cloud = d.action == Action.ANSWER && Cloud.number(c).isNotBlank() && !Cloud.showDeviceBot(c)
        val act = when {
            cloud -> { Suggested.mark(number); Action.ALLOW }
            d.action == Action.ANSWER && !ready -> Action.SILENCE
            else -> d.action
        }
        val resp = CallResponse.Builder().apply {
            when (act) {
                Action.REJECT -> { setDisallowCall(true); setRejectCall(true); setSkipNotification(true) }
                Action.SILENCE -> setSilenceCall(true)
                Action.ANSWER -> PendingBot.mark(number)
                else -> {}
            }
        }.build()
        respondToCall(details, resp)
        if (act != Action.ALLOW) {
            val num = number ?: ""
            // answerFailed marks a wanted ANSWER that became SILENCE, for example when the
            // microphone permission is missing; a logging failure is ignored.
            runCatching { store.log(LogEntry(System.currentTimeMillis(), num, d.category, act, answerFailed = d.action == Action.ANSWER && act != Action.ANSWER)) }
            // Calls kept for the bot get no notification, and the notification shows the final
            // action, not the classifier's.
            if (act != Action.ANSWER) Notifier.screened(c, d.copy(action = act), num)
        }
    }
}
