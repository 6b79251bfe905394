package com.altatix.speech.kokoro

/**
 * A speaker baked into the model and the language its text is read in, with the name and
 * character a picker says about it
 *
 * @property name What the model is asked for, `"af_heart"` and the like.
 * @property speaker That voice's index among the model's speakers.
 * @property label The voice's own first name.
 * @property about The language and character of the voice.
 * @property lang The eSpeak language code the text is read in.
 */
internal data class KokoroVoice(
    val name: String,
    val speaker: Int,
    val label: String,
    val about: String,
    val lang: String,
)
