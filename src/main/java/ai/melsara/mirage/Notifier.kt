/*
 * Builds and posts a low-importance notification for a screened call, creating its channel again
 * on each post. The notification id is the number's hash, so a later call from the same number
 * replaces the earlier notification. The Allow and Block actions carry that id, so the receiver
 * can act on that same notification.
 */
package ai.melsara.mirage

import ai.melsara.mirage.core.Decision
import ai.melsara.mirage.core.PhoneNumbers

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent

/** Posts a quiet notification for a screened call, with Allow/Block actions when the number is known. */
object Notifier {
    private const val CHANNEL = "screened"

    fun screened(c: Context, d: Decision, number: String) {
        val nm = c.getSystemService(NotificationManager::class.java)
        nm.createNotificationChannel(NotificationChannel(CHANNEL, c.getString(R.string.notif_channel), NotificationManager.IMPORTANCE_LOW))
        val id = number.hashCode()
        // A number from the decision is shown in display form first; otherwise the raw number, or
        // the hidden-number label when it is blank.
        val who = d.number?.let(PhoneNumbers::display) ?: if (number.isBlank()) c.getString(R.string.hidden_number) else number
        val b = Notification.Builder(c, CHANNEL)
            .setSmallIcon(R.drawable.ic_stat_shield)
            .setContentTitle(c.getString(R.string.notif_title, c.getString(Labels.done(d.action)), who))
            .setContentText(c.getString(Labels.category(d.category)))
            .setContentIntent(PendingIntent.getActivity(c, 0, Intent(c, MainActivity::class.java), PendingIntent.FLAG_IMMUTABLE))
            .setAutoCancel(true)
        // A blank number gives nothing to allow or block, so no actions are added.
        if (number.isNotBlank()) {
            b.addAction(action(c, "ai.melsara.mirage.ALLOW", number, id, R.string.notif_allow))
            b.addAction(action(c, "ai.melsara.mirage.BLOCK", number, id, R.string.notif_block))
        }
        // Any exception from posting is dropped, so screening goes on without a notification.
        runCatching { nm.notify(id, b.build()) }
    }

    private fun action(c: Context, what: String, number: String, id: Int, label: Int): Notification.Action {
        // The request code mixes action and number, so Allow and Block for one number get separate
        // pending intents; FLAG_UPDATE_CURRENT refreshes their extras.
        val pi = PendingIntent.getBroadcast(c, (what + number).hashCode(), Intent(c, ActionReceiver::class.java).setAction(what).putExtra("number", number).putExtra("id", id), PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        return Notification.Action.Builder(null, c.getString(label), pi).build()
    }
}
