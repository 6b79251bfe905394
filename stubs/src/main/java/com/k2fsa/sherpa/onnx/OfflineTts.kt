// Stand-in for sherpa-onnx's OfflineTts: speaks the tone code of Tones instead of a neural voice.
package com.k2fsa.sherpa.onnx

class GeneratedAudio(val samples: FloatArray, val sampleRate: Int)

class OfflineTts(config: OfflineTtsConfig) {
    init {
        config.model.vits?.let { Tones.need(it.model, it.tokens) }
        config.model.kokoro?.let { Tones.need(it.model, it.voices, it.tokens) }
        require(config.model.vits != null || config.model.kokoro != null) { "No model is configured." }
    }

    /** Hands [callback] each word's samples as it is made; a 0 from it stops the generation. */
    fun generateWithCallback(text: String, sid: Int, speed: Float, callback: (FloatArray) -> Int): GeneratedAudio {
        // sid is unused; the library picks a speaker by it.
        var samples = FloatArray(0)
        for ((index, word) in Tones.words(text).withIndex()) {
            val said = Tones.word(word, index == 0, speed)
            samples += said
            if (callback(said) == 0) break
        }
        return GeneratedAudio(samples, Tones.RATE)
    }

    /**
     * Frees nothing, unlike the library's.
     */
    fun release() {}
}
