/*
 * Checks WavWriter's header and sample data, and that a BotCall survives JSON both ways, with
 * defaults for older JSON that lacks later fields.
 */
package ai.melsara.mirage.bot

import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test

class BotFilesTest {
    @Test fun wavHeaderCarriesTheSizes() {
        val f = File.createTempFile("bot", ".wav")
        // Four samples are passed with a count of 3, so only the first three are written.
        WavWriter(f, 16_000).use { it.write(shortArrayOf(1, -2, 3, 0x1234), 3) }
        val b = ByteBuffer.wrap(f.readBytes()).order(ByteOrder.LITTLE_ENDIAN)
        // A 44-byte header plus 3 samples of 2 bytes each gives 50.
        assertEquals(50, f.length().toInt())
        // At offset 4 the RIFF size is 50 − 8 = 42. The byte rate is 16000 × 2 = 32000 for mono
        // 16-bit, and the data size is 6.
        assertEquals(listOf(42, 16_000, 32_000, 6), listOf(b.getInt(4), b.getInt(24), b.getInt(28), b.getInt(40)))
        assertEquals(listOf<Short>(1, -2, 3), listOf(b.getShort(44), b.getShort(46), b.getShort(48)))
    }

    @Test fun botCallJsonRoundTrip() {
        val call = BotCall("b1", "+85291234567", 5, 60_000, 1200, 2, "yue-hk", "ok", listOf("hi" to 700L, "bye" to 500L),
            "DELIVERY", "DELIVERY", "EN", listOf("mirage" to "hi", "caller" to "parcel"), mapOf("name" to "Ann"), listOf("手机号" to "13812345678"))
        assertEquals(call, BotCall.from(JSONObject(call.json().toString())))
        // This JSON has no kind, language or voice.
        val old = BotCall.from(JSONObject("""{"id":"b0","number":"","start":1,"durationMs":2,"callerSpeechMs":0,"linesSpoken":0,"capture":"silent"}"""))
        // They default to UNKNOWN, YUE and empty.
        assertEquals(listOf("UNKNOWN", "YUE", ""), listOf(old.kind, old.language, old.voice))
    }
}
