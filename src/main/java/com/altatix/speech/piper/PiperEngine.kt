/*
 * Speaks with the Piper voices of PiperVoices through sherpa-onnx. speak() looks up the voice and
 * ensures its model folder. On an IO thread it then builds a VITS config from the folder's onnx
 * file, tokens and espeak-ng data, opens an OfflineTts, writes the generated samples as a WAV and
 * releases the engine. Unlike KokoroEngine, no model is kept between calls, so calls need no lock
 * and each one pays the load.
 */
package com.altatix.speech.piper

import com.altatix.speech.SpeechEngine
import com.altatix.speech.SpeechException
import com.altatix.speech.Voice
import com.altatix.speech.Wav
import com.altatix.speech.download.ModelDownloads
import com.k2fsa.sherpa.onnx.OfflineTts
import com.k2fsa.sherpa.onnx.OfflineTtsConfig
import com.k2fsa.sherpa.onnx.OfflineTtsModelConfig
import com.k2fsa.sherpa.onnx.OfflineTtsVitsModelConfig
import java.nio.file.Path
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible

/**
 * Voices the Piper models of [PiperVoices] offline through sherpa-onnx, each fetched on first use.
 */
class PiperEngine(
    downloads: ModelDownloads,
    private val threads: Int = (Runtime.getRuntime().availableProcessors() / 2).coerceIn(1, 4),
    native: () -> Boolean = { NativePlatform.available() },
) : SpeechEngine {

    override val name = NAME
    private val offline = VoiceDownloads(downloads, native)

    override fun voices(): List<Voice> = PiperVoices.ALL.map {
        offline.voice("$NAME:${it.name}", NAME, it.label, it.about, it.model)
    }

    override suspend fun speak(voice: String, text: String, out: Path) {
        // An unknown name fails with 404 before anything is fetched.
        val piper = PiperVoices.named(voice) ?: throw SpeechException(404, "There is no Piper voice $voice.")
        val folder = offline.ensure(piper.model)
        runInterruptible(Dispatchers.IO) {
            // The model file takes the voice's name, such as en_US-amy-medium.onnx, and sits
            // beside tokens.txt and espeak-ng-data.
            val vits = OfflineTtsVitsModelConfig.builder()
                .setModel(folder.resolve("${piper.name}.onnx").toString())
                .setTokens(folder.resolve("tokens.txt").toString())
                .setDataDir(folder.resolve("espeak-ng-data").toString())
                .build()
            val model = OfflineTtsModelConfig.builder()
                .setVits(vits)
                .setNumThreads(threads)
                .setDebug(false)
                .build()
            val tts = try {
                OfflineTts(OfflineTtsConfig.builder().setModel(model).build())
            } catch (failure: UnsatisfiedLinkError) {
                throw SpeechException(501, VoiceDownloads.NO_NATIVE, failure)
            }
            try {
                // A 0 from the callback stops the generation, so an interrupt ends it early.
                val audio = tts.generateWithCallback(text, 0, 1f) {
                    if (Thread.currentThread().isInterrupted) 0 else 1
                }
                // The callback only stops generation early; this check turns a cut-short result
                // into an interruption, so no partial WAV is written.
                if (Thread.currentThread().isInterrupted) throw InterruptedException()
                Wav.write(audio.samples, audio.sampleRate, out)
            } finally {
                // Frees the native engine whether generation finished, failed or was interrupted.
                tts.release()
            }
        }
    }

    companion object {
        const val NAME = "piper"
    }
}
