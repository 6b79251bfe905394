/*
 * Runs OpenAiEngine against OpenAiStandIn on a loopback port that accepts only sk-right. Voices
 * turn ready once a key is supplied, a spoken line comes back as audio the transcriber reads, and
 * each failure maps to its own status. The engine reads the key through a lambda on every call, so
 * a test changes it by assigning the key field.
 */
package com.altatix.speech.openai

import com.altatix.speech.Heard
import com.altatix.speech.SpeechException
import com.altatix.speech.SpeechService
import com.altatix.speech.download.ModelDownloads
import com.altatix.speech.lay
import com.altatix.speech.status
import com.altatix.speech.stubs.OpenAiStandIn
import com.altatix.speech.whisper.WhisperTranscriber
import java.net.ServerSocket
import java.net.URI
import java.nio.file.Path
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir

class OpenAiEngineTest {
    @TempDir
    lateinit var dir: Path

    private val server = OpenAiStandIn.start(0, "sk-right")
    private val base = URI("http://127.0.0.1:${server.address.port}/v1/")
    private var key: String? = null
    private val engine = OpenAiEngine({ key }, base)
    private val out get() = dir.resolve("line.wav")

    @AfterEach
    fun stop() = server.stop(0)

    @Test
    fun `voices need a key until one is saved`() {
        assertTrue(engine.voices().all { !it.ready && it.needs == OpenAiEngine.NEEDS_KEY })
        key = "sk-right"
        assertTrue(engine.voices().all { it.ready && it.needs == null })
    }

    @Test
    fun `a line is read by OpenAI and heard back`() = runBlocking {
        key = "sk-right"
        lay(dir, WhisperTranscriber.MODEL)
        // The service id carries the openai: prefix, while the direct calls below pass the bare
        // voice name.
        val speech = SpeechService(dir.resolve("cache"), listOf(engine)).say("openai:nova", "Welcome back, Sam.")
        val heard = WhisperTranscriber(ModelDownloads(dir)).transcribe(speech.file)
        assertFalse(Heard.differs("Welcome back, Sam.", heard), heard)
    }

    @Test
    fun `refusals and failures carry their status`() {
        key = "sk-wrong"
        val refused = assertThrows<SpeechException> { runBlocking { engine.speak("nova", "Hello.", out) } }
        assertEquals(400, refused.status)
        assertTrue(refused.message.endsWith("Incorrect API key provided."), refused.message)
        key = null
        // Having no key at all is a 409, unlike a wrong key.
        assertEquals(409, status { engine.speak("nova", "Hello.", out) })

        key = "sk-right"
        // Nothing answers at the wrong path, which is neither a refusal nor rate limiting.
        assertEquals(502, status { OpenAiEngine({ key }, base.resolve("/elsewhere/")).speak("nova", "Hello.", out) })
        // Opening and closing a socket yields a port nothing listens on, so connecting fails and
        // the engine gives 503.
        val closed = ServerSocket(0).use { it.localPort }
        val nowhere = OpenAiEngine({ key }, URI("http://127.0.0.1:$closed/v1/"))
        // An unknown voice is refused before any request is made.
        assertEquals(404, status { nowhere.speak("nobody", "Hello.", out) })
        assertEquals(503, status { nowhere.speak("nova", "Hello.", out) })
    }
}
