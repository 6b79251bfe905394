package com.altatix.speech.kokoro

import com.altatix.speech.download.ModelArchive

/**
 * Kokoro's fixed set of voices offered here, each an index into the model's speakers.
 */
internal object KokoroVoices {

    /**
     * The model these voices belong to.
     */
    const val MODEL_NAME = "kokoro-int8-multi-lang-v1_0"

    /**
     * The model archive the voices are an index into, pinned by size and digest.
     */
    val MODEL = ModelArchive(
        name = MODEL_NAME,
        release = "tts-models",
        label = "The Kokoro voice model",
        bytes = 132_353_410L,
        sha256 = "72c347230107ef8a31098ec4d468a605244beef5f1ed00db97efa13518800653",
        holds = listOf("model.int8.onnx", "voices.bin", "tokens.txt", "espeak-ng-data/phontab"),
    )

    /**
     * Order matters: the first entry becomes DEFAULT. Each speaker index must match that voice's
     * position among the model's speakers, since only the index reaches the model.
     */
    val ALL: List<KokoroVoice> = listOf(
        american("af_heart", speaker = 3, label = "Heart", character = "female · warm"),
        american("af_bella", speaker = 2, label = "Bella", character = "female"),
        american("am_michael", speaker = 16, label = "Michael", character = "male"),
        british("bf_emma", speaker = 21, label = "Emma", character = "female"),
        british("bm_george", speaker = 26, label = "George", character = "male"),
    )

    /**
     * Used when a request named no voice.
     */
    val DEFAULT: KokoroVoice = ALL.first()

    /**
     * The voice with this name, or null when there is no such voice.
     */
    fun named(name: String): KokoroVoice? = ALL.firstOrNull { it.name == name }

    /**
     * American voices are phonemized with eSpeak's "en-us" code, and their about text reads, for
     * example, "American English · female · warm".
     */
    private fun american(name: String, speaker: Int, label: String, character: String) =
        KokoroVoice(name, speaker, label, about = "American English · $character", lang = "en-us")

    /**
     * British voices use eSpeak's plain "en" code.
     */
    private fun british(name: String, speaker: Int, label: String, character: String) =
        KokoroVoice(name, speaker, label, about = "British English · $character", lang = "en")
}
