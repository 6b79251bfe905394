package com.altatix.speech

import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.channels.FileChannel
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardOpenOption

/**
 * WAV, read and written by hand as RIFF files of 16-bit PCM samples.
 */
object Wav {
    private const val HEADER = 44
    private const val PCM = 1 // The "fmt " format tag for PCM samples
    private const val FULL_SCALE = 32768f

    /**
     * Writes the samples to [out] as a mono 16-bit PCM WAV file.
     */
    fun write(samples: FloatArray, sampleRate: Int, out: Path) {
        require(sampleRate > 0) { "A sample rate is positive." }
        val data = samples.size * Short.SIZE_BYTES
        val buffer = ByteBuffer.allocate(HEADER + data).order(ByteOrder.LITTLE_ENDIAN)
        // The RIFF size counts what follows its 8-byte header: 36 more header bytes plus the data.
        buffer.put("RIFF".toByteArray()).putInt(36 + data)
            .put("WAVE".toByteArray())
            .put("fmt ".toByteArray()).putInt(16)
            .putShort(PCM.toShort()).putShort(1)
            .putInt(sampleRate).putInt(sampleRate * 2)
            .putShort(2).putShort(16)
            .put("data".toByteArray()).putInt(data)
        for (sample in samples) {
            // Clamped first so loud samples saturate rather than wrap: 1.5 becomes 32767.
            buffer.putShort((sample.coerceIn(-1f, 1f) * Short.MAX_VALUE).toInt().toShort())
        }
        Files.write(out, buffer.array())
    }

    /** Duration of the wav file at the given path */
    fun durationMs(file: Path): Long = sound(file) { _, format, _, bytes ->
        val byteRate = format.getInt(8) // The fmt chunk's byte rate: bytes per second
        if (byteRate <= 0) throw SpeechException(422, "This WAV file says nothing of its format before its sound.")
        // For example, 88200 bytes at 88200 bytes per second last 1000 ms.
        bytes * 1_000 / byteRate
    }

    /** Samples of the wav file at the given path, its channels mixed down to one */
    fun read(file: Path): Sound = sound(file) { channel, format, at, bytes ->
        val encoding = format.getShort(0).toInt() and 0xffff
        val channels = format.getShort(2).toInt() and 0xffff
        val sampleRate = format.getInt(4)
        val bits = format.getShort(14).toInt() and 0xffff
        if (encoding != PCM || bits != 16 || channels < 1 || sampleRate <= 0) {
            throw SpeechException(
                422,
                "Only 16-bit PCM WAV files can be listened to: this one is encoding $encoding, " +
                    "$bits bits, $channels channels, $sampleRate Hz.",
            )
        }
        val frame = Short.SIZE_BYTES * channels
        // A partial trailing frame is dropped: 10 bytes of stereo give 2 frames of 4 bytes.
        val frames = bytes / frame
        if (frames * frame > Int.MAX_VALUE) throw SpeechException(422, "This WAV file is too long to listen to at once.")
        val data = ByteBuffer.allocate((frames * frame).toInt()).order(ByteOrder.LITTLE_ENDIAN)
        // Reads may return less than asked; this stops when full or at the file's end, and flip
        // keeps only what arrived.
        while (data.hasRemaining() && channel.read(data, at + data.position()) > 0) {
        }
        val pcm = data.flip().asShortBuffer()
        FloatArray(pcm.remaining() / channels) { i ->
            var sum = 0
            repeat(channels) { sum += pcm.get() }
            // Channels are averaged; dividing by 32768 maps -32768 to exactly -1.
            sum / (channels * FULL_SCALE)
        }.let { Sound(it, sampleRate) }
    }

    /** Walks the RIFF chunks of the given path
     *
     * Hands [found] the channel, the "fmt " chunk and the offset and length of the
     * "data" chunk's sound.
     */
    private fun <T> sound(
        file: Path,
        found: (FileChannel, ByteBuffer, Long, Long) -> T,
    ): T {
        return FileChannel.open(file, StandardOpenOption.READ).use { channel ->
            val size = channel.size()
            val head = ByteBuffer.allocate(12).order(ByteOrder.LITTLE_ENDIAN)
            channel.read(head, 0L)
            head.flip()
            if (head.remaining() < 12 || tag(head, 0) != "RIFF" || tag(head, 8) != "WAVE") {
                throw SpeechException(422, "This is not a WAV file.")
            }
            val format = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN)
            var formatted = false
            var at = 12L // Each chunk is an 8-byte header, then a body of the length it claims;
            // the sound's length is trusted only as far as the file really reaches.
            while (at + 8 <= size) {
                val chunk = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN)
                channel.read(chunk, at)
                chunk.flip()
                val name = tag(chunk, 0)
                // Read unsigned, so a length over 2 GiB stays positive and the walk only moves
                // forward.
                val length = chunk.getInt(4).toLong() and 0xffff_ffffL
                when (name) {
                    "fmt " -> {
                        format.clear()
                        channel.read(format, at + 8)
                        // A fmt body under 16 bytes leaves this false, so a later data chunk is
                        // refused.
                        formatted = format.position() == 16
                    }
                    "data" -> {
                        if (!formatted) {
                            throw SpeechException(422, "This WAV file says nothing of its format before its sound.")
                        }
                        val left = size - (at + 8)
                        // A length of zero or 0xffffffff, or one running past the file's end, is
                        // replaced by the bytes that remain.
                        val bytes = if (length == 0L || length == 0xffff_ffffL || length > left) left else length
                        return found(channel, format, at + 8, bytes)
                    }
                }
                // An odd length skips one pad byte: a 7-byte chunk at 12 leads to 12 + 8 + 7 + 1 =
                // 28.
                at += 8 + length + (length and 1) // Chunks are word-aligned
            }
            throw SpeechException(422, "This WAV file holds no sound.")
        }
    }

    private fun tag(buffer: ByteBuffer, at: Int): String =
        ByteArray(4) { buffer.get(at + it) }.toString(Charsets.US_ASCII)
}
