package com.altatix.speech

import java.nio.file.Path

/**
 * speak suspends, so callers must run it from a coroutine or another suspend function.
 */
interface SpeechEngine {
    /** Name of this engine. */
    val name: String

    /**
     * Revision of this engine, empty when it has none.
     */
    val revision: String get() = ""

    /** The voices this engine offers. */
    fun voices(): List<Voice>

    /**
     * Synthesise [text] as spoken by [voice], writing the audio to [out].
     */
    suspend fun speak(voice: String, text: String, out: Path)
}
