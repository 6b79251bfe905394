/*
 * Turns a WAV file into text by splitting its audio into pieces, passing each piece to a native
 * model and joining the non-empty, trimmed results with single spaces. The model is opened on the
 * first transcription and cached in a field that close also uses. A mutex guards that field, so
 * only one transcription uses the model at a time.
 */
package com.altatix.speech.whisper

import com.altatix.speech.SpeechException
import com.altatix.speech.Transcriber
import com.altatix.speech.Wav
import com.altatix.speech.download.ModelArchive
import com.altatix.speech.download.ModelDownloads
import com.altatix.speech.piper.NativePlatform
import java.nio.file.Path
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/** Speech back into words, with the model loaded once and kept in memory. */
class WhisperTranscriber(
    private val downloads: ModelDownloads,
    private val threads: Int = (Runtime.getRuntime().availableProcessors() / 2).coerceIn(1, 4),
    private val native: () -> Boolean = { NativePlatform.available() },
    private val open: (Path, Int) -> WhisperModel = ::SherpaWhisper,
) : Transcriber, AutoCloseable {

    /** Native code available and the model already fetched. */
    override val ready: Boolean get() = native() && downloads.folder(MODEL) != null

    override suspend fun transcribe(wav: Path): String {
        if (!native()) {
            throw SpeechException(
                501,
                "Speech cannot be turned back into text on this machine.",
            )
        }
        // Reading and splitting happen before the lock is taken, so a second call can prepare its
        // audio while another call is transcribing.
        val pieces = runInterruptible(Dispatchers.IO) { Pauses.split(Wav.read(wav)) }
        val folder = downloads.ensure(MODEL)
        return hearing.withLock {
            runInterruptible(Dispatchers.IO) {
                // The first call opens the model with the folder and thread count. Later calls
                // reuse it until close clears the field.
                val model = loaded ?: open(folder, threads).also { loaded = it }
                // Interruption is checked before each piece, so a cancelled coroutine stops before
                // its next hear call. Empty results are dropped so the join never leaves doubled
                // spaces.
                pieces
                    .map { piece ->
                        if (Thread.currentThread().isInterrupted) throw InterruptedException()
                        model.hear(piece).trim()
                    }
                    .filter { it.isNotEmpty() }
                    .joinToString(" ")
            }
        }
    }

    /** Frees the loaded model, unless a transcription currently holds the lock. */
    override fun close() {
        // If a transcription holds the lock, close returns without freeing anything and the model
        // stays loaded.
        if (!hearing.tryLock()) return
        try {
            loaded?.release()
            // Clearing the field makes the next transcribe open the model again.
            loaded = null
        } finally {
            hearing.unlock()
        }
    }

    private val hearing = Mutex()
    private var loaded: WhisperModel? = null

    companion object {
        val MODEL =
            ModelArchive(
                name = "sherpa-onnx-whisper-tiny.en",
                release = "asr-models",
                label = "The Whisper model",
                bytes = 118_071_777L,
                sha256 = "2bd6cf965c8bb3e068ef9fa2191387ee63a9dfa2a4e37582a8109641c20005dd",
                holds =
                    listOf(
                        "tiny.en-encoder.int8.onnx",
                        "tiny.en-decoder.int8.onnx",
                        "tiny.en-tokens.txt",
                    ),
            )
    }
}
