package ai.melsara.mirage

import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.widget.Toast

/** Allow / Block from a screened-call notification: lists the number, then removes the notification. */
class ActionReceiver : BroadcastReceiver() {
    override fun onReceive(c: Context, i: Intent) {
        val number = i.getStringExtra("number") ?: return
        val store = Store(c)
        val toast = when (i.action) {
            "ai.melsara.mirage.ALLOW" -> { store.addAllow(number); R.string.toast_allowed }
            "ai.melsara.mirage.BLOCK" -> { store.addBlock(number); R.string.toast_blocked }
            else -> return
        }
        c.getSystemService(NotificationManager::class.java).cancel(i.getIntExtra("id", 0))
        Toast.makeText(c, toast, Toast.LENGTH_SHORT).show()
    }
}
