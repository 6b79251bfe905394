package com.altatix.speech.kokoro

import com.altatix.speech.Sound
import com.altatix.speech.SpeechException
import com.k2fsa.sherpa.onnx.OfflineTts
import com.k2fsa.sherpa.onnx.OfflineTtsConfig
import com.k2fsa.sherpa.onnx.OfflineTtsKokoroModelConfig
import com.k2fsa.sherpa.onnx.OfflineTtsModelConfig
import java.nio.file.Path

/**
 * A Kokoro model running in-process on sherpa-onnx
 *
 * @param folder The unpacked model directory.
 * @param voice The speaker, whose language the text is read in.
 * @param threads How many threads synthesis may use.
 * @throws SpeechException if the platform's Kokoro binding could not be linked
 */
internal class SherpaKokoro(
    folder: Path,
    voice: KokoroVoice,
    threads: Int,
) : KokoroModel {

    /**
     * Built once at construction with the voice's language fixed, so a later read with another
     * speaker index still uses this language.
     */
    private val tts: OfflineTts = run {
        val kokoro = OfflineTtsKokoroModelConfig.builder()
            .setModel(folder.resolve("model.int8.onnx").toString())
            .setVoices(folder.resolve("voices.bin").toString())
            .setTokens(folder.resolve("tokens.txt").toString())
            .setDataDir(folder.resolve("espeak-ng-data").toString())
            .setLang(voice.lang)
            .build()

        val model = OfflineTtsModelConfig.builder()
            .setKokoro(kokoro)
            .setNumThreads(threads)
            .setDebug(false)
            .build()

        // Only a link failure becomes a SpeechException; other construction errors propagate as
        // they are.
        try {
            OfflineTts(OfflineTtsConfig.builder().setModel(model).build())
        } catch (failure: UnsatisfiedLinkError) {
            // The native sherpa-onnx library could not be linked on this platform.
            throw SpeechException(
                501,
                "Offline voices do not run on this machine.",
                failure,
            )
        }
    }

    /**
     * Renders [text] to speech, stopping early when the thread is interrupted.
     *
     * @throws InterruptedException If the thread was interrupted during synthesis.
     */
    override fun read(
        text: String,
        speaker: Int,
        speed: Float
    ): Sound {
        // Returning 0 from the callback asks sherpa-onnx to stop generating, so an interrupt ends
        // synthesis early.
        val audio = tts.generateWithCallback(text, speaker, speed) {
            if (Thread.currentThread().isInterrupted) 0 else 1
        }
        // isInterrupted leaves the flag set, so a stopped run is reported here instead of
        // returning truncated audio.
        if (Thread.currentThread().isInterrupted) throw InterruptedException()
        return Sound(audio.samples, audio.sampleRate)
    }

    /** Releases the sherpa-onnx engine backing the model. */
    override fun release() {
        tts.release()
    }
}
