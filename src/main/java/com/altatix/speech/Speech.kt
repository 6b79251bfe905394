package com.altatix.speech

import java.nio.file.Path

/**
 * The outcome of one call. [file] is the audio on disk, and [durationMs] is its length in milliseconds.
 */
data class Speech(
    val file: Path,
    val durationMs: Long,
)
