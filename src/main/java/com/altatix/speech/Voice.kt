/*
 * Holds one voice's details as plain data; needs and download size default to null when not given.
 */
package com.altatix.speech

data class Voice(
    val id: String,
    val engine: String,
    val label: String,
    val about: String,
    val offline: Boolean,
    val ready: Boolean,
    val needs: String? = null,
    val downloadBytes: Long? = null,
)
