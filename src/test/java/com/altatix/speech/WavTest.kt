/*
 * Round-trips samples through Wav.write and Wav.read and checks the measured length, then checks
 * that both the reader and the duration check refuse a non-RIFF file with 422.
 */
package com.altatix.speech

import java.nio.file.Files
import java.nio.file.Path
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir

class WavTest {
    @Test
    fun `a written WAV reads back and is measured`(@TempDir dir: Path) {
        val file = dir.resolve("line.wav")
        // 8,000 samples at 16 kHz make half a second, hence the 500 ms expected below.
        Wav.write(FloatArray(8_000) { if (it % 2 == 0) 0.5f else -1.5f }, 16_000, file)
        val sound = Wav.read(file)
        assertEquals(16_000, sound.sampleRate)
        assertEquals(8_000, sound.samples.size)
        // The tolerance absorbs rounding in the stored sample format.
        assertEquals(0.5f, sound.samples[0], 0.001f)
        // Loud samples saturate rather than wrap.
        assertEquals(-1f, sound.samples[1], 0.001f)
        assertEquals(500, Wav.durationMs(file))
    }

    @Test
    fun `a file that is not a WAV is refused`(@TempDir dir: Path) {
        val file = Files.writeString(dir.resolve("line.wav"), "not a RIFF file at all")
        assertEquals(422, assertThrows<SpeechException> { Wav.read(file) }.status)
        assertEquals(422, assertThrows<SpeechException> { Wav.durationMs(file) }.status)
    }
}
