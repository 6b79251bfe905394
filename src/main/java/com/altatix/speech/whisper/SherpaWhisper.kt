/*
 * Transcribes English speech offline with Whisper tiny.en through sherpa-onnx, building one
 * recogniser in the constructor from three files in folder and reusing it for each hear call. Each
 * call opens its own stream, which is freed even when decoding fails. Calling release frees the
 * recogniser.
 */
package com.altatix.speech.whisper

import com.altatix.speech.Sound
import com.altatix.speech.SpeechException
import com.k2fsa.sherpa.onnx.OfflineModelConfig
import com.k2fsa.sherpa.onnx.OfflineRecognizer
import com.k2fsa.sherpa.onnx.OfflineRecognizerConfig
import com.k2fsa.sherpa.onnx.OfflineWhisperModelConfig

import java.nio.file.Path

/** Whisper tiny.en through sherpa-onnx, loaded from [folder]. */
class SherpaWhisper(folder: Path, threads: Int) : WhisperModel {
    /**
     * Only UnsatisfiedLinkError becomes a SpeechException with status 501; any other failure
     * during construction passes through unchanged.
     */
    private val recognizer: OfflineRecognizer = try {
        OfflineRecognizer(
            OfflineRecognizerConfig.builder()
                .setOfflineModelConfig(
                    OfflineModelConfig.builder()
                        .setWhisper(
                            OfflineWhisperModelConfig.builder()
                                .setEncoder(folder.resolve("tiny.en-encoder.int8.onnx").toString())
                                .setDecoder(folder.resolve("tiny.en-decoder.int8.onnx").toString())
                                .setLanguage("en")
                                .setTask("transcribe")
                                .build()
                        )
                        .setTokens(folder.resolve("tiny.en-tokens.txt").toString())
                        .setNumThreads(threads)
                        .setDebug(false)
                        .build()
                )
                .setDecodingMethod("greedy_search")
                .build()
        )
    } catch (failure: UnsatisfiedLinkError) {
        // Without the native library, recognition is not available here.
        throw SpeechException(
            501,
            "Speech cannot be turned back into text on this machine.",
            failure,
        )
    }

    override fun hear(sound: Sound): String {
        // A fresh stream per call keeps recordings apart, so audio from one call never mixes into
        // the next.
        val stream = recognizer.createStream()
        return try {
            // The whole sound is decoded in one go; cutting long recordings into pieces is left to
            // the caller.
            stream.acceptWaveform(sound.samples, sound.sampleRate)
            recognizer.decode(stream)
            recognizer.getResult(stream).text
        } finally {
            // Runs even when decoding throws, so failed calls do not leave native streams behind.
            stream.release()
        }
    }

    override fun release() = recognizer.release()
}
