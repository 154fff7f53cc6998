/*
 * Writes 16-bit mono PCM as a WAV file: the constructor truncates the file and reserves a zeroed
 * 44-byte header, write appends little-endian samples and tallies their bytes, and close seeks
 * back to fill the header from that tally.
 */
package ai.melsara.mirage.bot

import java.io.File
import java.io.IOException
import java.io.RandomAccessFile

/** 16-bit mono PCM WAV writer; the header is patched on close. */
class WavWriter @Throws(IOException::class) constructor(file: File, private val sampleRate: Int) : AutoCloseable {
    private val f = RandomAccessFile(file, "rw")
    private var dataBytes = 0L

    init { f.setLength(0); f.write(ByteArray(44)) } // header patched on close

    @Throws(IOException::class)
    fun write(samples: ShortArray, count: Int) {
        val buf = ByteArray(count * 2)
        for (i in 0 until count) {
            // Low byte first: sample -2 (0xFFFE) is stored as FE FF.
            val s = samples[i]; buf[i * 2] = s.toByte(); buf[i * 2 + 1] = (s.toInt() shr 8).toByte()
        }
        f.write(buf); dataBytes += buf.size
    }

    @Throws(IOException::class)
    override fun close() {
        f.seek(0)
        fun le(v: Long) = byteArrayOf(v.toByte(), (v shr 8).toByte(),
            (v shr 16).toByte(), (v shr 24).toByte())
        fun le16(v: Int) = byteArrayOf(v.toByte(), (v shr 8).toByte())
        // The RIFF size excludes its first 8 bytes, so 1000 data bytes give 1036.
        f.write("RIFF".toByteArray()); f.write(le(36 + dataBytes)); f.write("WAVE".toByteArray())
        f.write("fmt ".toByteArray()); f.write(le(16)); f.write(le16(1)); f.write(le16(1))
        // Byte rate is two bytes per mono sample, so 16000 Hz gives 32000.
        f.write(le(sampleRate.toLong())); f.write(le(sampleRate.toLong() * 2)); f.write(le16(2))
        f.write(le16(16)); f.write("data".toByteArray()); f.write(le(dataBytes)); f.close()
    }
}
