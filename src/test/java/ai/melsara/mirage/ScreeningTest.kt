/*
 * Feeds ScreeningService made-up incoming and outgoing calls and checks three things: the response
 * it gives telecom, what it writes to a Store over the same application, and the notification it
 * posts. Settings written through this store before a call are what the service acts on.
 * Notification buttons are fired as PendingIntents, and the main looper is idled so their handler
 * has run before the allowlist, blocklist, notifications or toast are read.
 */
package ai.melsara.mirage

import ai.melsara.mirage.core.Action
import ai.melsara.mirage.core.Category

import android.app.NotificationManager
import android.os.Looper
import android.telecom.Call
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ScreeningTest {
    private val app = RuntimeEnvironment.getApplication()
    private val store = Store(app)
    private val nm = app.getSystemService(NotificationManager::class.java)


    @Test fun blocklistedCallIsRejectedLoggedAndNotifiedThenAllowFromTheNotification() {
        // Stored with spaces and no country code, yet it matches the +86 call once both are
        // normalized.
        store.addBlock("138 0013 8000")
        val service = Robolectric.setupService(ScreeningService::class.java)
        service.onScreenCall(details("+8613800138000"))

        val resp = shadowOf(service).lastRespondToCallInput.get().callResponse
        // A rejected call is disallowed, rejected and kept out of the call log's notification, all
        // together.
        assertTrue(resp.disallowCall && resp.rejectCall && resp.skipNotification)
        val e = store.entries().single()
        assertEquals("+8613800138000" to Category.BLOCKLIST, e.number to e.category)
        assertEquals(Action.REJECT, e.action)

        val n = shadowOf(nm).allNotifications.single()
        // Allow is button 0 and Block button 1, as the indexes below rely on.
        assertEquals(listOf("Allow", "Block"), n.actions.map { it.title.toString() })
        n.actions[0].actionIntent.send()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue("+8613800138000" in store.settings().allowlist)
        // Choosing Allow also cancels the notification.
        assertTrue(shadowOf(nm).allNotifications.isEmpty())
        assertEquals(app.getString(R.string.toast_allowed), ShadowToast.getTextOfLatestToast())
    }

    @Test fun blockFromTheNotificationListsTheNumber() {
        // NOTIFY lets an international call through but still posts the notification whose Block
        // button is fired below.
        store.setAction(Category.INTERNATIONAL, Action.NOTIFY)
        Robolectric.setupService(ScreeningService::class.java).onScreenCall(details("+442071234567"))
        shadowOf(nm).allNotifications.single().actions[1].actionIntent.send()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue("+442071234567" in store.settings().blocklist)
        assertEquals(app.getString(R.string.toast_blocked), ShadowToast.getTextOfLatestToast())
    }

    @Test fun aRepeatCallRingsAndOutgoingAndAllowedCallsPassUnlogged() {
        store.setSilenceStrangers(true)
        val service = Robolectric.setupService(ScreeningService::class.java)
        // With silenceStrangers on, an unknown mobile is a STRANGER and is silenced.
        service.onScreenCall(details("13912345678"))
        assertTrue(shadowOf(service).lastRespondToCallInput.get().callResponse.silenceCall)
        // The same number in another format counts as a recent repeat, so it rings.
        service.onScreenCall(details("+86 139 1234 5678"))
        assertFalse(shadowOf(service).lastRespondToCallInput.get().callResponse.silenceCall)
        service.onScreenCall(details("13912345678", Call.Details.DIRECTION_OUTGOING))
        // Only the first call is logged. The repeat and the outgoing call leave no entry.
        assertEquals(1, store.entries().size)
    }

    @Test fun anAnswerCallIsSilencedAndMarkedFailedWithoutTheDialerRole() {
        // ANSWER needs the dialer role, which is not granted here. The call is silenced instead
        // and the entry is flagged answerFailed.
        store.setAction(Category.HIDDEN, Action.ANSWER)
        val service = Robolectric.setupService(ScreeningService::class.java)
        service.onScreenCall(details(null))
        assertTrue(shadowOf(service).lastRespondToCallInput.get().callResponse.silenceCall)
        assertTrue(store.entries().single().answerFailed)
        // The title reads "prefix: name", so only the part after ": " is compared.
        assertEquals(app.getString(R.string.hidden_number), shadowOf(nm).allNotifications.single().extras.getString("android.title")!!.substringAfter(": "))
    }
}
