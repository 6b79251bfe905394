package com.altatix.speech

import java.nio.file.Path

/**
 * Speech recognition turns a WAV back into the words it carries, so a reading can be
 * compared with the sentence it was asked to say.
 *
 * [NONE] stands for having no recogniser and says so out loud rather than answering
 * that a read was wrong.
 */
interface Transcriber {
    val ready: Boolean

    /** The words the recording holds. */
    suspend fun transcribe(wav: Path): String?

    companion object {
        // Callers can read ready first, because transcribe here always throws a 503 instead of
        // returning a text.
        val NONE: Transcriber = object : Transcriber {
            override val ready = false
            override suspend fun transcribe(wav: Path): String? = throw SpeechException(
                503,
                "Nothing here can turn speech back into text, so a reading cannot be checked.",
            )
        }
    }
}
