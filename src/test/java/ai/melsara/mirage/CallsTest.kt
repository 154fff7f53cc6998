/*
 * Tests CallService, InCallActivity and DialActivity under Robolectric. incoming adds a fake
 * telecom call to the service, lets onCallAdded start the in-call screen, and builds that screen
 * from the started intent. becomes sets a call's state, fires its callback and idles the main
 * looper so the screen's redraw runs. Telecom requests from every call in a test gather in one
 * requests list, which the asserts read in order.
 */
package ai.melsara.mirage

import ai.melsara.mirage.bot.BotRecords
import ai.melsara.mirage.calls.CallService
import ai.melsara.mirage.calls.DialActivity
import ai.melsara.mirage.calls.InCallActivity
import ai.melsara.mirage.core.Action
import ai.melsara.mirage.core.Category

import android.Manifest
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.telecom.Call
import android.telecom.CallAudioState
import android.telecom.TelecomManager
import android.widget.Button
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CallsTest {
    private val app = RuntimeEnvironment.getApplication()
    private val main = shadowOf(Looper.getMainLooper())
    private val requests = CopyOnWriteArrayList<String>()
    private val service = Robolectric.setupService(CallService::class.java)

    /** A call that telecom hands to the in-call service, and the in-call screen that the service opens for it. */
    private fun incoming(number: String, state: Int = Call.STATE_RINGING): Pair<Call, InCallActivity> {
        val call = telecomCall(number, state, requests)
        // The shadow lists the call before onCallAdded, so the screen sees it in service.calls
        // when it renders.
        shadowOf(service).addCall(call)
        service.onCallAdded(call)
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(InCallActivity::class.java.name, intent.component!!.className)
        return call to Robolectric.buildActivity(InCallActivity::class.java, intent).setup().get()
    }

    private fun InCallActivity.click(label: Int) = window.decorView.find<Button>(getString(label)).performClick()

    private fun Call.becomes(state: Int) { shadowOf(this).setState(state); shadowOf(this).triggerStateChanged(state); main.idle() }

    @Test fun theInCallScreenAnswersMutesPutsOnTheSpeakerAndHangsUp() {
        val (call, screen) = incoming("+85291234567")
        // No contact names the number, so it shows grouped as +852 9123 4567, above the incoming
        // line.
        assertTrue(screen.window.decorView.texts().startsWith("+852 9123 4567\n" + screen.getString(R.string.incall_incoming)))
        screen.click(R.string.btn_answer)
        call.becomes(Call.STATE_ACTIVE)
        screen.click(R.string.btn_mute)
        screen.click(R.string.btn_speaker)
        // The audio-state callback is called by hand so the screen redraws with Unmute and Speaker
        // off buttons.
        service.onCallAudioStateChanged(service.callAudioState)
        assertEquals(true to CallAudioState.ROUTE_SPEAKER, service.callAudioState.let { it.isMuted to it.route })
        screen.click(R.string.btn_unmute)
        screen.click(R.string.btn_speaker_off)
        service.onCallAudioStateChanged(service.callAudioState)
        assertEquals(false to CallAudioState.ROUTE_WIRED_OR_EARPIECE, service.callAudioState.let { it.isMuted to it.route })
        screen.click(R.string.btn_hangup)
        // Mute and speaker go through the service, not the call, so only answer and hang-up appear
        // here.
        assertEquals(listOf("answerCall(0)", "disconnectCall()"), requests.toList())
        shadowOf(service).removeCall(call)
        service.onCallRemoved(call)
        // onCallRemoved leaves no calls, so the screen's redraw finishes it.
        assertTrue(screen.isFinishing)
    }

    @Test fun aRingingCallIsHandedToTheBotAndTakenBack() {
        val (call, screen) = incoming("+85291234567")
        // The Bot button answers the call on the speaker and opens a bot session.
        screen.click(R.string.btn_bot)
        assertTrue(requests.first().startsWith("answerCall"))
        call.becomes(Call.STATE_ACTIVE)
        assertTrue(screen.getString(R.string.bot_talking) in screen.window.decorView.texts())
        screen.click(R.string.btn_take_over)
        assertTrue(service.sessions.isEmpty())
        // Taking over ends the session, which has saved a record under the caller's number.
        assertEquals("+85291234567", BotRecords.list(app).single().number)
        screen.click(R.string.btn_hangup)
    }

    @Test fun aDialIntentPlacesTheCall() {
        // The manifest must route ACTION_DIAL to DialActivity both with a tel: number and with no
        // data at all.
        assertEquals(DialActivity::class.java.name, app.packageManager.resolveActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:*%2361%23")), 0)!!.activityInfo.name)
        assertEquals(DialActivity::class.java.name, app.packageManager.resolveActivity(Intent(Intent.ACTION_DIAL), 0)!!.activityInfo.name)
        // With the permission granted, Call places the call instead of asking for it.
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE)
        val dial = Robolectric.buildActivity(DialActivity::class.java, Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", "+85291234567", null))).setup().get()
        dial.window.decorView.find<Button>(dial.getString(R.string.btn_call)).performClick()
        assertEquals("+85291234567", shadowOf(app.getSystemService(TelecomManager::class.java)).lastOutgoingCall.address.schemeSpecificPart)
        assertTrue(dial.isFinishing)
    }

    @Test fun aSuggestedCallIsBridgedToTheCloud() {
        // TestCloud expects key k1 and reports the cloud leg as answered; its log of posts starts
        // empty.
        TestCloud.key = "k1"; TestCloud.answered = true; TestCloud.posts.clear()
        // A saved cloud number lets onCallAdded mark the call as suggested, which shows the bridge
        // button.
        Cloud.save(app, "+85260000000", "k1")
        Store(app).setAction(Category.INTERNATIONAL, Action.ANSWER)
        Robolectric.setupService(ScreeningService::class.java).onScreenCall(details("+442071234567"))
        val (call, screen) = incoming("+442071234567")
        screen.click(R.string.bridge_suggest)
        assertEquals("+85260000000", shadowOf(app.getSystemService(TelecomManager::class.java)).lastOutgoingCall.address.schemeSpecificPart)
        // The cloud leg is active and has the cloud number, matching what bridge looks for among
        // the service's calls.
        val leg = telecomCall("+85260000000", Call.STATE_ACTIVE, requests)
        shadowOf(service).addCall(leg)
        TestCloud.until { main.idle(); service.bridges[call] == R.string.bridge_active }
        assertTrue(requests.toString(), requests.any { it.startsWith("conference") })
        TestCloud.until { TestCloud.posts.size == 3 }
        // The three posts report the bridged caller, its name (empty with no contact) and the
        // merge.
        assertEquals(setOf("/api/bridge {\"from\":\"+442071234567\"}", "/api/caller {\"number\":\"+442071234567\",\"name\":\"\"}", "/api/bridge {\"merged\":true}"), TestCloud.posts.toSet())
        // A merged bridge logs one entry marked as sent to the cloud.
        assertTrue(Store(app).entries().single().toCloud)
        assertTrue(screen.getString(R.string.bridge_active) in screen.window.decorView.texts())
    }
}
