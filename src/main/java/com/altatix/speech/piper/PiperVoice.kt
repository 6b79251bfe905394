package com.altatix.speech.piper

import com.altatix.speech.download.ModelArchive

/** One Piper voice and the archive it is downloaded in. */
data class PiperVoice(
    /** The identifier the model file is named after. */
    val name: String,
    /** A name a person would recognise in a picker. */
    val label: String,
    /** Accent and gender in one line. */
    val about: String,
    val archive: String,
    val bytes: Long,
    val sha256: String,
) {
    /** The archive, placed under `tts-models`. */
    val model: ModelArchive
        get() = ModelArchive(
            archive,
            "tts-models",
            "The voice $label",
            bytes,
            sha256,
            listOf("$name.onnx", "tokens.txt"),
        )
}
