/*
 * Runs SpeechService over real engines with models laid out as if fetched. A line is rendered,
 * transcribed back and then served from the cache; malformed requests get their status codes; and
 * the voice list reports readiness and download sizes. Each test gets a fresh temporary folder, so
 * caches and models never carry over.
 */
package com.altatix.speech

import com.altatix.speech.download.ModelDownloads
import com.altatix.speech.kokoro.KokoroEngine
import com.altatix.speech.openai.OpenAiEngine
import com.altatix.speech.piper.PiperEngine
import com.altatix.speech.piper.PiperVoices
import com.altatix.speech.whisper.WhisperTranscriber
import java.nio.file.Path
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir

class SpeechServiceTest {
    @TempDir
    lateinit var dir: Path

    private val models get() = dir.resolve("models")
    private val lessac = PiperVoices.DEFAULT

    @Test
    fun `a line is rendered once, heard back, and then served from the cache`() = runBlocking {
        lay(models, lessac.model)
        lay(models, WhisperTranscriber.MODEL)
        // A var read through the lambda, so the engine's native check can be switched off partway
        // through the test.
        var native = true
        val service = SpeechService(dir.resolve("cache"), listOf(PiperEngine(ModelDownloads(models), native = { native })))
        val voice = "piper:${lessac.name}"

        // The padded text goes in here and the trimmed text later, so the later cache hit shows
        // the cache keys on the text without its outer spaces.
        val speech = service.say(voice, "  Hello there, world.  ")
        assertTrue(speech.durationMs > 0)
        assertEquals(speech.durationMs, Wav.durationMs(speech.file))
        val heard = WhisperTranscriber(ModelDownloads(models)).transcribe(speech.file)
        assertFalse(Heard.differs("Hello there, world.", heard))

        // The engine would now refuse, so the second answer can only come from the cache.
        native = false
        assertEquals(speech, service.say(voice, "Hello there, world."))
        // found only looks in the cache: a hit returns the same Speech, and a miss gives null
        // without rendering anything.
        assertEquals(speech, service.found(voice, "Hello there, world."))
        assertNull(service.found(voice, "Another line."))
        // An uncached line reaches the engine, which refuses with 501 once native code is reported
        // missing.
        assertEquals(501, status { service.say(voice, "Another line.") })
    }

    @Test
    fun `a text or voice that cannot be read is refused`() {
        val piper = PiperEngine(ModelDownloads(models))
        val service = SpeechService(dir.resolve("cache"), listOf(piper))
        assertEquals(400, status { service.say("piper:${lessac.name}", "   ") })
        // MAX_TEXT characters is the limit; one character more is a 400.
        assertEquals(400, status { service.say("piper:${lessac.name}", "a".repeat(SpeechService.MAX_TEXT + 1)) })
        assertEquals(404, status { service.say("piper:nobody", "Hello.") })
        // An unknown engine prefix, like an id with no colon at all, counts as an unknown voice.
        assertEquals(404, status { service.say("nobody:x", "Hello.") })
        assertEquals(404, status { service.say("piper", "Hello.") })
        // Two engines with the same name are refused when the service is built.
        assertThrows<IllegalArgumentException> { SpeechService(dir, listOf(piper, PiperEngine(ModelDownloads(models)))) }
    }

    @Test
    fun `voices of every engine say whether they are ready and what they need`() {
        lay(models, lessac.model)
        val downloads = ModelDownloads(models)
        val service = SpeechService(
            dir.resolve("cache"),
            listOf(OpenAiEngine({ null }), PiperEngine(downloads, native = { true }), KokoroEngine(downloads, native = { true })),
        )
        // The total is the sum of every engine's list, since voices that are not ready, such as
        // OpenAI's with no key, are still listed.
        assertEquals(11 + 7 + 5, service.voices().size)

        val fetched = service.voice("piper:${lessac.name}")!!
        assertTrue(fetched.ready && fetched.offline)
        assertNull(fetched.needs)
        // A fetched voice has nothing left to download, so it has no size.
        assertNull(fetched.downloadBytes)

        val amy = PiperVoices.named("en_US-amy-medium")!!
        val unfetched = service.voice("piper:${amy.name}")!!
        assertFalse(unfetched.ready)
        assertEquals(amy.bytes, unfetched.downloadBytes)
        assertEquals("The voice Amy has not been downloaded yet.", unfetched.needs)

        // OpenAI voices are listed as online even when no key is set.
        assertFalse(service.voice("openai:alloy")!!.offline)
        assertNull(service.voice("nobody:x"))
    }
}
