package ai.melsara.mirage.bot

import ai.melsara.mirage.core.Lang
import android.content.Context
import android.content.Intent
import android.media.AudioFormat
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import java.io.FileOutputStream

/**
 * Transcription via the platform [SpeechRecognizer], preferring the on-device
 * recognizer when there is one. One PCM buffer arrives per call; it is written
 * to a pipe fd and handed to RecognizerIntent.EXTRA_AUDIO_SOURCE.
 *
 * The language is pinned per utterance. On API 34+ language detection is also
 * switched on and the engine's detected language is passed to the callback.
 */
class Transcriber(private val context: Context) {

    private val main = Handler(Looper.getMainLooper())
    private var recognizer: SpeechRecognizer? = null
    val available: Boolean =
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            SpeechRecognizer.isRecognitionAvailable(context)

    fun tag(l: Lang) = when (l) {
        Lang.YUE -> "yue-Hant-HK"
        Lang.CMN -> "cmn-Hans-CN"
        Lang.EN -> "en-US"
    }

    private fun langOf(tag: String?): Lang? = when {
        tag == null -> null
        // This is checked before the plain "zh" prefix below. Otherwise "zh-HK" would map to CMN.
        tag.startsWith("yue") || tag.startsWith("zh-HK") -> Lang.YUE
        tag.startsWith("cmn") || tag.startsWith("zh") -> Lang.CMN
        tag.startsWith("en") -> Lang.EN
        else -> null
    }

    /**
     * Transcribe one utterance (16-bit PCM mono). Callback fires on the main
     * thread with the text (null = nothing heard / engine error) and the
     * engine's own language read when available.
     */
    fun transcribe(pcm: ShortArray, rate: Int, lang: Lang, onResult: (String?, Lang?) -> Unit) {
        main.post {
            if (!available) { onResult(null, null); return@post }
            // Created on first use and then reused. Every SpeechRecognizer call stays on the main
            // thread, as the platform requires.
            val rec = recognizer ?: run {
                val r = if (SpeechRecognizer.isOnDeviceRecognitionAvailable(context))
                    SpeechRecognizer.createOnDeviceSpeechRecognizer(context)
                else SpeechRecognizer.createSpeechRecognizer(context)
                recognizer = r; r
            }

            // Set only if onLanguageDetection fires before the result arrives. Otherwise the
            // callback gets null.
            var detected: Lang? = null
            // Pipe: the engine reads raw PCM from the read end.
            val pipe = ParcelFileDescriptor.createPipe()
            val readFd = pipe[0]; val writeFd = pipe[1]
            var finished = false
            // Runs at most once. The timeout, onResults and onError can each reach it, and only
            // the first one delivers to onResult. Together with the 8 s fallback, every call gets
            // exactly one callback.
            fun finish(text: String?) {
                if (finished) return; finished = true
                runCatching { readFd.close() }
                onResult(text, detected)
            }

            rec.setRecognitionListener(object : RecognitionListener {
                override fun onResults(results: Bundle?) {
                    val t = results?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)
                        ?.firstOrNull()
                    finish(t)
                }
                override fun onError(error: Int) { finish(null) }
                override fun onLanguageDetection(results: Bundle) {
                    detected = langOf(results.getString(SpeechRecognizer.DETECTED_LANGUAGE))
                }
                override fun onReadyForSpeech(p: Bundle?) {}
                override fun onBeginningOfSpeech() {}
                override fun onRmsChanged(v: Float) {}
                override fun onBufferReceived(b: ByteArray?) {}
                override fun onEndOfSpeech() {}
                override fun onPartialResults(p: Bundle?) {}
                override fun onEvent(e: Int, p: Bundle?) {}
            })

            val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply {
                putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                    RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
                putExtra(RecognizerIntent.EXTRA_LANGUAGE, tag(lang)) // pin language
                putExtra(RecognizerIntent.EXTRA_PREFER_OFFLINE, true)
                putExtra(RecognizerIntent.EXTRA_AUDIO_SOURCE, readFd)
                putExtra(RecognizerIntent.EXTRA_AUDIO_SOURCE_CHANNEL_COUNT, 1)
                putExtra(RecognizerIntent.EXTRA_AUDIO_SOURCE_ENCODING,
                    AudioFormat.ENCODING_PCM_16BIT)
                putExtra(RecognizerIntent.EXTRA_AUDIO_SOURCE_SAMPLING_RATE, rate)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                    putExtra(RecognizerIntent.EXTRA_ENABLE_LANGUAGE_DETECTION, true)
                    // Must match the tags from tag() and the prefixes langOf() accepts.
                    putExtra(RecognizerIntent.EXTRA_LANGUAGE_DETECTION_ALLOWED_LANGUAGES,
                        arrayListOf("yue-Hant-HK", "cmn-Hans-CN", "en-US"))
                }
            }
            runCatching { rec.startListening(intent) }
                .onFailure { runCatching { writeFd.close() }; finish(null); return@post }

            // Stream the PCM, close the write end → end of audio for the engine.
            Thread {
                // Kept off the main thread because a pipe write blocks once the pipe buffer fills,
                // until the engine reads.
                runCatching {
                    FileOutputStream(writeFd.fileDescriptor).use { out ->
                        val buf = ByteArray(pcm.size * 2)
                        for (i in pcm.indices) {
                            val s = pcm[i]
                            // Little-endian 16-bit, matching ENCODING_PCM_16BIT: 0x1234 is written
                            // as 0x34, 0x12.
                            buf[i * 2] = s.toByte()
                            buf[i * 2 + 1] = (s.toInt() shr 8).toByte()
                        }
                        out.write(buf)
                    }
                }
                // Closed even if the write failed, so the engine sees end of audio instead of
                // waiting.
                runCatching { writeFd.close() }
            }.start()

            // Safety net — if no callback within 8 s, give up.
            main.postDelayed({ finish(null) }, 8000)
        }
    }

    /**
     * Posted, so it runs after transcribe calls already queued. The next call creates a new
     * recognizer.
     */
    fun close() = main.post { recognizer?.destroy(); recognizer = null }
}
