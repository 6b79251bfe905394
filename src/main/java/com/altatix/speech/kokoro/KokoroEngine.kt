/*
 * Speaks with the Kokoro speakers listed in KokoroVoices, all served by one downloaded model.
 * voices() reports each speaker through VoiceDownloads, which knows whether the model is on disk
 * and whether native code is present. speak() looks up the speaker and ensures the model folder.
 * Then, under a mutex, it either reuses the loaded SherpaKokoro when its language matches or
 * releases it and opens a new one, and writes the samples as a WAV.
 */
package com.altatix.speech.kokoro

import com.altatix.speech.SpeechEngine
import com.altatix.speech.SpeechException
import com.altatix.speech.Voice
import com.altatix.speech.Wav
import com.altatix.speech.download.ModelDownloads
import com.altatix.speech.piper.NativePlatform
import com.altatix.speech.piper.VoiceDownloads
import java.nio.file.Path
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Voices the speakers of [KokoroVoices] offline, all on one Kokoro model fetched on first use.
 */
class KokoroEngine(
    downloads: ModelDownloads,
    private val threads: Int = (Runtime.getRuntime().availableProcessors() / 2).coerceIn(1, 4),
    native: () -> Boolean = { NativePlatform.available() },
) : SpeechEngine {

    override val name = NAME
    private val offline = VoiceDownloads(downloads, native)

    override fun voices(): List<Voice> = KokoroVoices.ALL.map {
        offline.voice("$NAME:${it.name}", NAME, it.label, it.about, KokoroVoices.MODEL)
    }

    override suspend fun speak(voice: String, text: String, out: Path) {
        // An unknown speaker fails with 404 before anything is downloaded.
        val kokoro = KokoroVoices.named(voice) ?: throw SpeechException(404, "There is no Kokoro voice $voice.")
        val folder = offline.ensure(KokoroVoices.MODEL)
        reading.withLock {
            runInterruptible(Dispatchers.IO) {
                // A model reads in the language it was built for, so another language opens a new
                // one in place of the old.
                val model = loaded?.takeIf { it.first == kokoro.lang }?.second ?: run {
                    // The old model is released and the field cleared before the new one is built,
                    // so a constructor that throws leaves no released model in place.
                    loaded?.second?.release()
                    loaded = null
                    SherpaKokoro(folder, kokoro, threads).also { loaded = kokoro.lang to it }
                }
                val sound = model.read(text, kokoro.speaker, 1f)
                Wav.write(sound.samples, sound.sampleRate, out)
            }
        }
    }

    // Guards the loaded model and the language it reads in.
    private val reading = Mutex()
    // Null until the first speak; after that it holds the language and the model opened for it.
    private var loaded: Pair<String, KokoroModel>? = null

    companion object {
        const val NAME = "kokoro"
    }
}
