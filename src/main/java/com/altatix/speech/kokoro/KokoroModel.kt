package com.altatix.speech.kokoro

import com.altatix.speech.Sound

/**
 * A loaded on-device text-to-speech model: text in, float samples out.
 */
internal interface KokoroModel {

    /**
     * Synthesizes a paragraph's worth of text.
     *
     * @param text The text to read.
     * @param speaker The index of the voice to read it in.
     * @param speed The speed to synthesize at.
     * @return The text as float samples.
     * @throws InterruptedException If the thread is interrupted mid-way through a call.
     */
    fun read(
        text: String,
        speaker: Int,
        speed: Float,
    ): Sound

    /**
     * Frees the model's native resources.
     */
    fun release()
}
