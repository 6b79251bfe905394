/*
 * Writes a WAV from Tones.say and checks that WhisperTranscriber hears it back in lower case with
 * the punctuation dropped. Without native code the transcriber is not ready, and transcribing
 * fails with 501.
 */
package com.altatix.speech.whisper

import com.altatix.speech.Wav
import com.altatix.speech.download.ModelDownloads
import com.altatix.speech.lay
import com.altatix.speech.status
import com.k2fsa.sherpa.onnx.Tones
import java.nio.file.Path
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class WhisperTranscriberTest {
    @TempDir
    lateinit var home: Path

    /**
     * Each call overwrites the same line.wav in the test's folder.
     */
    private fun recording(text: String): Path =
        home.resolve("line.wav").also { Wav.write(Tones.say(text), Tones.RATE, it) }

    @Test
    fun `a recording is heard back as its words`() = runBlocking {
        // The model is laid as empty files; readiness rests on those files and on native code
        // being present.
        lay(home, WhisperTranscriber.MODEL)
        val transcriber = WhisperTranscriber(ModelDownloads(home))
        assertTrue(transcriber.ready)
        assertEquals("hello wide world 42", transcriber.transcribe(recording("Hello, wide world 42!")))
    }

    @Test
    fun `without native code nothing is heard`() {
        lay(home, WhisperTranscriber.MODEL)
        val transcriber = WhisperTranscriber(ModelDownloads(home), native = { false })
        assertFalse(transcriber.ready)
        assertEquals(501, status { transcriber.transcribe(recording("hello")) })
    }
}
