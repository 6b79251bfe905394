package com.altatix.speech.whisper

import com.altatix.speech.Sound

/** A recogniser held between recordings. */
interface WhisperModel {
    /**
     * Returns the text recognised in the whole of sound.
     */
    fun hear(sound: Sound): String

    /** Let go of what the model holds. */
    fun release()
}
