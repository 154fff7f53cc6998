/*
 * Plays one bot-handled call end to end under Robolectric. The screening call comes before
 * onCallAdded, because CallService gives a ringing call to the bot only when its number is already
 * marked. The test then marks the call active, completes TTS init, switches on fake microphone
 * voice, feeds a recognizer result and disconnects. Along the way it checks the spoken replies,
 * the saved record, the notification, and the main screen's playback and delete controls;
 * telecomCall supplies the Call, with each telecom request recorded as text.
 */
package ai.melsara.mirage

import ai.melsara.mirage.bot.BotRecords
import ai.melsara.mirage.calls.CallService
import ai.melsara.mirage.core.Action
import ai.melsara.mirage.core.AssistantPrefs
import ai.melsara.mirage.core.Category

import android.Manifest
import android.app.NotificationManager
import android.app.role.RoleManager
import android.content.ComponentName
import android.content.IntentFilter
import android.media.AudioFormat
import android.os.Bundle
import android.os.Looper
import android.speech.RecognitionService
import android.speech.SpeechRecognizer
import android.speech.tts.TextToSpeech
import android.telecom.Call
import android.telecom.CallAudioState
import android.telecom.InCallAdapter
import android.widget.Button
import com.android.internal.telecom.IInCallAdapter
import java.lang.reflect.Proxy
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowSpeechRecognizer
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.shadows.util.DataSource

/** A telecom call as the platform hands it to an in-call service; what the app asks of telecom lands in [requests]. */
fun telecomCall(number: String?, state: Int, requests: MutableList<String>): Call {
    // Each adapter method logs its name and its arguments after the first (the call id), so
    // answering audio-only logs answerCall(0) and hanging up logs disconnectCall(); the null
    // result serves the void methods.
    val adapter = Proxy.newProxyInstance(IInCallAdapter::class.java.classLoader, arrayOf(IInCallAdapter::class.java)) { _, m, args ->
        requests += m.name + (args?.drop(1)?.joinToString(",", "(", ")") ?: ""); null
    } as IInCallAdapter
    val call = hidden<Call>()
    // The adapter and id are private Call fields set by reflection, so calls such as answer reach
    // the proxy; the id here is call- plus the number.
    field(call, "mInCallAdapter", InCallAdapter::class.java.getDeclaredConstructor(IInCallAdapter::class.java).apply { isAccessible = true }.newInstance(adapter))
    field(call, "mTelecomCallId", "call-$number")
    shadowOf(call).setDetails(details(number))
    shadowOf(call).setState(state)
    return call
}

@RunWith(RobolectricTestRunner::class)
class BotTest {
    private val app = RuntimeEnvironment.getApplication()
    private val main = shadowOf(Looper.getMainLooper())

    /**
     * Volatile so the audio source, which may read on another thread, sees the test's write.
     */
    @Volatile private var talk = 0

    @Test fun aCallHandedToTheBotIsAnsweredGreetedRepliedToSavedAndListed() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        shadowOf(app.getSystemService(RoleManager::class.java)).addHeldRole(RoleManager.ROLE_DIALER)
        val recognizer = ComponentName("engine", "engine.Recognizer")
        shadowOf(app.packageManager).addServiceIfNotPresent(recognizer)
        shadowOf(app.packageManager).addIntentFilterForService(recognizer, IntentFilter(RecognitionService.SERVICE_INTERFACE))
        val store = Store(app)
        // The action, volume 40 (read back as TTS volume 0.4) and the owner and delivery note set
        // what the bot does and says.
        store.setAction(Category.INTERNATIONAL, Action.ANSWER)
        store.setBotVolume(40)
        store.setAssistant(AssistantPrefs(owner = "陳生", deliveryNote = "放喺管理處"))
        // The caller: silent until asked to talk, then 1 s of voice, then silence.
        var frames = 0
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInShortArray(a: ShortArray, offset: Int, size: Int, blocking: Boolean): Int {
                Thread.sleep(1)
                if (talk == 1) frames++
                for (i in 0 until size) a[offset + i] = if (talk == 1 && frames <= 50) ((i % 16 - 8) * 500 * (1 + frames % 3)).toShort() else 0
                return size
            }
        })

        Robolectric.setupService(ScreeningService::class.java).onScreenCall(details("+442071234567"))
        val requests = CopyOnWriteArrayList<String>()
        val call = telecomCall("+442071234567", Call.STATE_RINGING, requests)
        val service = Robolectric.setupService(CallService::class.java)
        // The shadow must list the call so that service.calls includes it; onCallAdded is then
        // called directly.
        shadowOf(service).addCall(call)
        service.onCallAdded(call) // as telecom hands it in
        main.idle()
        assertTrue(requests.toString(), requests.any { it.startsWith("answerCall") })
        assertEquals(CallAudioState.ROUTE_SPEAKER, service.callAudioState.route)

        shadowOf(call).setState(Call.STATE_ACTIVE)
        // Setting the state and firing the callback lets the bot's own callback start the session.
        shadowOf(call).triggerStateChanged(Call.STATE_ACTIVE)
        val tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        // Init success is reported by hand before the greeting is checked.
        tts.onInitListener.onInit(TextToSpeech.SUCCESS)
        main.idle()
        assertTrue(tts.spokenTextList.single().contains("陳生"))
        assertEquals(0.4f, ShadowTextToSpeech.getLastParams()!!.getFloat(TextToSpeech.Engine.KEY_PARAM_VOLUME))

        talk = 1
        // Polls, idling the main looper each time, until some speech recognizer has been created
        // after the voice begins.
        TestCloud.until { main.idle(); ShadowSpeechRecognizer.getLatestSpeechRecognizer() != null }
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(Bundle().apply {
            putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf("順豐速遞，有件包裹送到你樓下"))
        })
        main.idle()
        assertTrue(tts.spokenTextList.toString(), tts.spokenTextList[1].contains("放喺管理處"))

        shadowOf(call).triggerStateChanged(Call.STATE_DISCONNECTED)
        main.idle()
        val saved = BotRecords.list(app).single()
        // Transcript entries are speaker-text pairs; index 1 holds the caller's recognized line.
        assertEquals("caller" to "順豐速遞，有件包裹送到你樓下", saved.transcript[1])
        assertEquals(listOf("DELIVERY", "ok"), listOf(saved.kind, saved.capture))
        // A WAV header is 44 bytes, so the file must hold more than 16,000 bytes of audio after
        // it.
        assertTrue(BotRecords.wav(app, saved.id).length() > 44 + 16_000)
        val n = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals("bot_urgent", n.channelId)

        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val root = activity.window.decorView
        assertTrue(activity.getString(R.string.who_caller) + ": 順豐速遞，有件包裹送到你樓下" in root.texts())
        // The media shadow gets a 1000 ms duration and no preparation delay for the recording's
        // path, so Play can start.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(BotRecords.wav(app, saved.id).path), ShadowMediaPlayer.MediaInfo(1000, 0))
        root.find<Button>(activity.getString(R.string.play)).performClick()
        // Playing swaps in a Stop button; Delete then removes the saved record.
        activity.window.decorView.find<Button>(activity.getString(R.string.stop))
        activity.window.decorView.find<Button>(activity.getString(R.string.delete)).performClick()
        assertTrue(BotRecords.list(app).isEmpty())
    }
}
