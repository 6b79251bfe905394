// Stand-in for sherpa-onnx's configuration classes, with only the members this project calls. Each
// class is its own builder: builder() starts one, the setters fill it and build() hands it back. A
// setting the stand-in has no use for is taken and dropped.
package com.k2fsa.sherpa.onnx

class OfflineTtsVitsModelConfig {
    internal var model = ""
    internal var tokens = ""
    fun setModel(model: String) = apply { this.model = model }
    fun setTokens(tokens: String) = apply { this.tokens = tokens }
    /**
     * sherpa-onnx reads espeak-ng data from this folder for Piper voices; this stub never opens
     * it.
     */
    fun setDataDir(dataDir: String) = this
    fun build() = this

    companion object {
        @JvmStatic fun builder() = OfflineTtsVitsModelConfig()
    }
}

class OfflineTtsKokoroModelConfig {
    internal var model = ""
    internal var voices = ""
    internal var tokens = ""
    fun setModel(model: String) = apply { this.model = model }
    fun setVoices(voices: String) = apply { this.voices = voices }
    fun setTokens(tokens: String) = apply { this.tokens = tokens }
    fun setDataDir(dataDir: String) = this
    fun setLang(lang: String) = this
    fun build() = this

    companion object {
        @JvmStatic fun builder() = OfflineTtsKokoroModelConfig()
    }
}

class OfflineTtsModelConfig {
    internal var vits: OfflineTtsVitsModelConfig? = null
    internal var kokoro: OfflineTtsKokoroModelConfig? = null
    fun setVits(vits: OfflineTtsVitsModelConfig) = apply { this.vits = vits }
    fun setKokoro(kokoro: OfflineTtsKokoroModelConfig) = apply { this.kokoro = kokoro }
    fun setNumThreads(numThreads: Int) = this
    fun setDebug(debug: Boolean) = this
    fun build() = this

    companion object {
        @JvmStatic fun builder() = OfflineTtsModelConfig()
    }
}

class OfflineTtsConfig {
    internal var model = OfflineTtsModelConfig()
    fun setModel(model: OfflineTtsModelConfig) = apply { this.model = model }
    fun build() = this

    companion object {
        @JvmStatic fun builder() = OfflineTtsConfig()
    }
}

class OfflineWhisperModelConfig {
    internal var encoder = ""
    internal var decoder = ""
    fun setEncoder(encoder: String) = apply { this.encoder = encoder }
    fun setDecoder(decoder: String) = apply { this.decoder = decoder }
    fun setLanguage(language: String) = this
    fun setTask(task: String) = this
    fun build() = this

    companion object {
        @JvmStatic fun builder() = OfflineWhisperModelConfig()
    }
}

class OfflineModelConfig {
    internal var whisper = OfflineWhisperModelConfig()
    internal var tokens = ""
    fun setWhisper(whisper: OfflineWhisperModelConfig) = apply { this.whisper = whisper }
    fun setTokens(tokens: String) = apply { this.tokens = tokens }
    fun setNumThreads(numThreads: Int) = this
    fun setDebug(debug: Boolean) = this
    fun build() = this

    companion object {
        @JvmStatic fun builder() = OfflineModelConfig()
    }
}

class OfflineRecognizerConfig {
    internal var model = OfflineModelConfig()
    fun setOfflineModelConfig(model: OfflineModelConfig) = apply { this.model = model }
    fun setDecodingMethod(decodingMethod: String) = this
    fun build() = this

    companion object {
        @JvmStatic fun builder() = OfflineRecognizerConfig()
    }
}
