/*
 * Checks KokoroEngine through SpeechService and the transcriber with an American and then a
 * British speaker. It also checks that an unknown speaker gives 404, and that missing native code
 * gives 501 and leaves no voice ready.
 */
package com.altatix.speech.kokoro

import com.altatix.speech.Heard
import com.altatix.speech.SpeechService
import com.altatix.speech.download.ModelDownloads
import com.altatix.speech.lay
import com.altatix.speech.status
import com.altatix.speech.whisper.WhisperTranscriber
import java.nio.file.Path
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class KokoroEngineTest {
    @TempDir
    lateinit var dir: Path

    @Test
    fun `an American and then a British voice each read the line`() = runBlocking {
        lay(dir, KokoroVoices.MODEL)
        lay(dir, WhisperTranscriber.MODEL)
        val service = SpeechService(dir.resolve("cache"), listOf(KokoroEngine(ModelDownloads(dir))))
        val transcriber = WhisperTranscriber(ModelDownloads(dir))
        // Speaking twice through one engine covers both keeping the loaded model and, if the
        // languages differ, replacing it.
        for (voice in listOf("kokoro:af_heart", "kokoro:bf_emma")) {
            val heard = transcriber.transcribe(service.say(voice, "Good morning, Emma's 2 cats.").file)
            // The message names the voice and what was heard, to tell the two runs apart.
            assertFalse(Heard.differs("Good morning, Emma's 2 cats.", heard), "$voice: $heard")
        }
    }

    @Test
    fun `an unknown voice or missing native code is refused`() {
        lay(dir, KokoroVoices.MODEL)
        // The name carries no kokoro: prefix, because the engine is called directly rather than
        // through SpeechService.
        assertEquals(404, status { KokoroEngine(ModelDownloads(dir)).speak("af_nobody", "Hello.", dir.resolve("a.wav")) })
        val engine = KokoroEngine(ModelDownloads(dir), native = { false })
        assertEquals(501, status { engine.speak("af_heart", "Hello.", dir.resolve("a.wav")) })
        // No voice is ready even though the model is laid, because native code is reported
        // missing.
        assertFalse(engine.voices().any { it.ready })
    }
}
