/*
 * Checks that Pauses.split cuts a long sound inside a quiet stretch and returns a short one whole.
 */
package com.altatix.speech.whisper

import com.altatix.speech.Sound
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class PausesTest {
    @Test
    fun `a long sound is cut at its quiet stretch and a short one is returned whole`() {
        // 30 s at 1 kHz, loud but for half a second of quiet at 20 s.
        val long = Sound(FloatArray(30_000) { if (it in 20_000 until 20_500) 0f else 0.5f }, 1_000)
        val pieces = Pauses.split(long)
        // The cut falls in the middle of the first wholly quiet 200 ms stretch.
        assertEquals(listOf(20_100, 9_900), pieces.map { it.samples.size })

        val short = Sound(FloatArray(1_000) { 0.5f }, 1_000)
        assertEquals(listOf(1_000), Pauses.split(short).map { it.samples.size })
    }
}
