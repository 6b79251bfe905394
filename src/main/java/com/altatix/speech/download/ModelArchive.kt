package com.altatix.speech.download

/**
 * A model shipped as one archive from sherpa-onnx's `tts-models` release.
 *
 * @property name The archive's name, which is also the model's directory.
 * @property release The release that publishes the archive.
 * @property label The model's name in user-facing text.
 * @property bytes The archive's exact size.
 * @property sha256 The archive's SHA-256.
 * @property holds The members a valid install is judged by.
 */
data class ModelArchive(
    val name: String,
    val release: String,
    val label: String,
    val bytes: Long,
    val sha256: String,
    val holds: List<String>,
)
