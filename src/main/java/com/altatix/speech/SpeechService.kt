package com.altatix.speech

import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.withContext

/**
 * A voice is addressed by `engine:voice`. The engine comes before the colon.
 *
 * A rendering is kept on disk under a hash of the voice and the text, so the same
 * line is not rendered twice.
 */
class SpeechService(
    private val cache: Path,
    engines: List<SpeechEngine>,
) {
    private val engines = engines.associateBy { it.name }

    init {
        // associateBy keeps only the last engine of a given name, so a smaller map means two
        // engines shared a name and one would otherwise vanish without notice.
        require(this.engines.size == engines.size) { "Two engines share a name." }
    }

    fun voices(): List<Voice> = engines.values.flatMap { it.voices() }

    fun voice(id: String): Voice? = voices().firstOrNull { it.id == id }

    /** Reads [text] back from the cache if it is there, and renders it otherwise. */
    suspend fun say(voiceId: String, text: String): Speech {
        val (engine, voice) = split(voiceId)
        val line = check(text)
        cached(voiceId, line)?.let { return it }

        val destination = fileOf(voiceId, engine.revision, line)
        val draft = runInterruptible(Dispatchers.IO) {
            Files.createDirectories(destination.parent)
            // The draft sits beside its destination because ATOMIC_MOVE works only within one file
            // store.
            Files.createTempFile(destination.parent, ".speech-", ".wav")
        }
        return try {
            engine.speak(voice, line, draft)
            // A rendering is published whole or not at all, so a read never reaches for
            // a file an engine is still writing into.
            runInterruptible(Dispatchers.IO) {
                // Measuring first means a WAV that cannot be read throws before it is published,
                // and the finally block then removes it.
                val length = Wav.durationMs(draft)
                Files.move(
                    draft,
                    destination,
                    StandardCopyOption.ATOMIC_MOVE,
                    StandardCopyOption.REPLACE_EXISTING,
                )
                Speech(destination, length)
            }
        } finally {
            // Runs on the way out whether the rendering was kept or not.
            withContext(NonCancellable + Dispatchers.IO) {
                // After a successful move the draft is gone and this does nothing. NonCancellable
                // keeps the cleanup running when the caller is cancelled.
                Files.deleteIfExists(draft)
            }
        }
    }

    /** A sentence already read is found on disk; the engine is never woken for it. */
    suspend fun cached(voiceId: String, text: String): Speech? =
        runInterruptible(Dispatchers.IO) { found(voiceId, text) }

    fun found(voiceId: String, text: String): Speech? {
        // An unusable voice id is a cache miss here rather than an error.
        val (engine, _) = runCatching { split(voiceId) }.getOrElse { return null }
        val destination = fileOf(voiceId, engine.revision, text.trim())
            .takeIf(Files::isRegularFile)
            ?: return null
        // A half-written or corrupt RIFF should MISS the cache — the caller then
        // re-synthesises and overwrites it.
        return runCatching { Speech(destination, Wav.durationMs(destination)) }.getOrNull()
    }

    private fun split(voiceId: String): Pair<SpeechEngine, String> {
        val engine = engines[voiceId.substringBefore(':')]
        // A voice id with no colon yields an empty voice, which is then rejected.
        val voice = voiceId.substringAfter(':', "")
        // An unknown engine and a bad voice id show the same face.
        if (engine == null || voice.isEmpty() || !NAME.matches(voice)) {
            throw SpeechException(404, "There is no voice $voiceId.")
        }
        return engine to voice
    }

    private fun check(text: String): String {
        val line = text.trim()
        if (line.isEmpty()) throw SpeechException(400, "There is nothing to read.")
        if (line.length > MAX_TEXT) {
            throw SpeechException(400, "A text read at once is at most $MAX_TEXT characters.")
        }
        return line
    }

    private fun fileOf(voiceId: String, revision: String, text: String): Path {
        // The revision enters the key, so a recording made by another revision of the
        // engine is never reused.
        val key = if (revision.isEmpty()) "$voiceId\u0000$text"
                  else "$voiceId\u0000$revision\u0000$text"
        val bytes = MessageDigest.getInstance("SHA-256").digest(key.toByteArray())
        // The 32 digest bytes become 64 hex characters.
        val hash = bytes.joinToString("") { "%02x".format(it) }
        return cache.resolve(voiceId.substringBefore(':'))
            .resolve(voiceId.substringAfter(':'))
            .resolve("$hash.wav")
    }

    companion object {
        /** One text read at once. */
        const val MAX_TEXT = 2_000

        private val NAME = Regex("[A-Za-z0-9_-]{1,80}")
    }
}
