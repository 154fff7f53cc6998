package ai.melsara.mirage.calls

import ai.melsara.mirage.MainActivity
import ai.melsara.mirage.R
import ai.melsara.mirage.Store
import ai.melsara.mirage.shownNumber
import ai.melsara.mirage.bot.BotCall
import ai.melsara.mirage.bot.BotRecords
import ai.melsara.mirage.bot.Transcriber
import ai.melsara.mirage.bot.WavWriter
import ai.melsara.mirage.core.Conversation
import ai.melsara.mirage.core.TurnTaker

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import android.telecom.Call
import kotlin.concurrent.thread
import kotlin.math.sqrt

/**
 * The device bot on one answered call: speaks the conversation's lines, listens on the microphone
 * (recorded to the call's wav), replies to what the caller said, and saves the call at the end.
 * Time is the audio's own: the milliseconds of microphone audio read so far.
 */
class BotSession(private val c: Context, private val call: Call, private val number: String) {
    private val store = Store(c)
    private val conversation = Conversation(store.assistant())
    private val turns = TurnTaker()
    private val transcriber = Transcriber(c)
    private val main = Handler(Looper.getMainLooper())
    val id = "bot-${System.currentTimeMillis()}"
    private val start = System.currentTimeMillis()

    /** A line is being spoken, or the answer to the caller is being made: the microphone is not the caller's turn. */
    @Volatile private var busy = true
    @Volatile private var running = false
    @Volatile private var clock = 0L
    private var ended = false
    private var tts: TextToSpeech? = null
    private var voice = ""
    private var mic: Thread? = null
    private var capture = "unavailable"
    /** Each line spoken, with the caller's speech (ms) so far when it was said. */
    private val said = ArrayList<Pair<String, Long>>()

    fun start() {
        if (running || ended) return
        running = true
        tts = TextToSpeech(c) { status -> main.post { if (status == TextToSpeech.SUCCESS) { voice = tts?.voice?.name.orEmpty(); say(conversation.greeting()) } } }
        tts?.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
            override fun onStart(utterance: String) {}
            override fun onDone(utterance: String) { main.post { lineDone() } }
            override fun onError(utterance: String) { main.post { lineDone() } }
        })
        mic = thread(name = "mirage-bot-mic") { listen() }
    }

    private fun say(line: String) {
        if (ended) return
        busy = true
        said += line to turns.callerSpeechMs
        val params = Bundle().apply { putFloat(TextToSpeech.Engine.KEY_PARAM_VOLUME, store.botVolume() / 100f) }
        tts?.speak(line, TextToSpeech.QUEUE_ADD, params, "line-${said.size}")
    }

    private fun lineDone() {
        if (conversation.finished) { call.disconnect(); end(); return }
        synchronized(turns) { turns.botFinished(clock) }
        busy = false
    }

    private fun listen() {
        val rate = 16_000
        val frame = rate / 50
        val rec = runCatching {
            val size = maxOf(AudioRecord.getMinBufferSize(rate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT), frame * 8)
            AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION, rate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, size)
                .takeIf { it.state == AudioRecord.STATE_INITIALIZED }
        }.getOrNull() ?: return
        val wav = WavWriter(BotRecords.wav(c, id), rate)
        val buf = ShortArray(frame)
        val utterance = ArrayList<Short>()
        var peak = 0.0
        try {
            rec.startRecording()
            while (running) {
                val n = rec.read(buf, 0, frame)
                if (n < 0) break
                if (n == 0) continue
                wav.write(buf, n)
                val rms = sqrt((0 until n).sumOf { buf[it].toDouble() * buf[it] } / n)
                peak = maxOf(peak, rms)
                val ms = n * 1000L / rate
                clock += ms
                val heard = turns.callerSpeechMs
                val event = synchronized(turns) { turns.feed(rms, ms, clock, busy) }
                // The caller's utterance runs from their first loud frame to the turn's end.
                if (turns.callerSpeechMs > heard || utterance.isNotEmpty()) for (i in 0 until n) utterance += buf[i]
                when (event) {
                    TurnTaker.Event.REPLY -> {
                        busy = true
                        val pcm = utterance.toShortArray().also { utterance.clear() }
                        transcriber.transcribe(pcm, rate, conversation.language) { text, _ -> if (!ended) say(conversation.reply(text)) }
                    }
                    TurnTaker.Event.PROMPT -> { busy = true; utterance.clear(); main.post { say(conversation.prompt()) } }
                    TurnTaker.Event.NONE -> {}
                }
            }
        } finally {
            runCatching { rec.stop() }
            rec.release()
            wav.close()
            capture = when {
                peak < 30 -> "silent"
                turns.callerSpeechMs == 0L -> "low"
                else -> "ok"
            }
        }
    }

    /** The call is over: stop, save the call, and tell the user. Runs once, on the main thread. */
    fun end() {
        if (ended) return
        ended = true
        running = false
        mic?.join(2_000)
        tts?.shutdown()
        transcriber.close()
        val total = turns.callerSpeechMs
        val lines = said.mapIndexed { i, (line, at) -> line to ((said.getOrNull(i + 1)?.second ?: total) - at) }
        BotRecords.save(c, BotCall(
            id, number, start, System.currentTimeMillis() - start, total, said.size, voice, capture, lines,
            conversation.kind.name, conversation.scenario.name, conversation.language.name, conversation.transcript.toList(),
            conversation.message.toMap(), conversation.intel.map { it.type to it.value },
        ))
        notifyUser()
    }

    private fun notifyUser() {
        val nm = c.getSystemService(NotificationManager::class.java)
        val channel = if (conversation.urgent) "bot_urgent" else "bot"
        nm.createNotificationChannel(
            if (conversation.urgent) NotificationChannel(channel, c.getString(R.string.bot_urgent_channel), NotificationManager.IMPORTANCE_HIGH)
            else NotificationChannel(channel, c.getString(R.string.bot_channel), NotificationManager.IMPORTANCE_DEFAULT).apply { description = c.getString(R.string.bot_channel_desc) }
        )
        val text = conversation.message.values.joinToString(" · ").ifBlank { conversation.transcript.lastOrNull { it.first == "caller" }?.second.orEmpty() }
        val n = Notification.Builder(c, channel)
            .setSmallIcon(R.drawable.ic_stat_shield)
            .setContentTitle(c.getString(R.string.missed_title, shownNumber(c, number, store.settings())))
            .setContentText(c.getString(R.string.missed_text, text))
            .setContentIntent(PendingIntent.getActivity(c, 0, Intent(c, MainActivity::class.java), PendingIntent.FLAG_IMMUTABLE))
            .setAutoCancel(true)
            .build()
        runCatching { nm.notify(id.hashCode(), n) }
    }
}
