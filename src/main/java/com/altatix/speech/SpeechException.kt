package com.altatix.speech

/**
 * A failure reported to the caller, carrying a [status] code alongside the message.
 */
class SpeechException(
    val status: Int,
    override val message: String,
    cause: Throwable? = null,
) : RuntimeException(message, cause)
