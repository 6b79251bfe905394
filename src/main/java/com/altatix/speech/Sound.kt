package com.altatix.speech

/**
 * A waveform as float samples and the rate they were taken at.
 */
class Sound(
    val samples: FloatArray,
    val sampleRate: Int,
) {
    /** Length in milliseconds, rounded down. */
    val durationMs: Long get() = samples.size * 1000L / sampleRate
}
