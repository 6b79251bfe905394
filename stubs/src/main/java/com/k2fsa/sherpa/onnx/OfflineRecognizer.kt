// Stand-in for sherpa-onnx's OfflineRecognizer: reads back the tone code of Tones instead of speech.
package com.k2fsa.sherpa.onnx

class OfflineStream {
    internal var samples = FloatArray(0)
    internal var sampleRate = Tones.RATE
    internal var text = ""

    fun acceptWaveform(samples: FloatArray, sampleRate: Int) {
        this.samples += samples
        this.sampleRate = sampleRate
    }

    fun release() {}
}

class OfflineRecognizerResult(val text: String)

class OfflineRecognizer(config: OfflineRecognizerConfig) {
    init {
        config.model.let { Tones.need(it.whisper.encoder, it.whisper.decoder, it.tokens) }
    }

    fun createStream() = OfflineStream()

    fun decode(stream: OfflineStream) {
        stream.text = Tones.hear(stream.samples, stream.sampleRate)
    }

    fun getResult(stream: OfflineStream) = OfflineRecognizerResult(stream.text)

    /**
     * Frees nothing here, unlike sherpa-onnx, where it frees the native recognizer.
     */
    fun release() {}
}
