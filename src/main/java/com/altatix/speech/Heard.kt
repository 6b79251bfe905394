package com.altatix.speech

import java.text.Normalizer

/**
 * Compares two sentences as text.
 */
object Heard {

    /**
     * True when the two sentences differ in their words once accents, case, and punctuation are set aside.
     */
    fun differs(written: String, heard: String): Boolean =
        words(written).joinToString("") != words(heard).joinToString("")

    /**
     * NFKD splits accented letters into base letter plus marks, which MARK then strips, so "Café,
     * l'été!" gives [cafe, lete].
     */
    fun words(text: String): List<String> =
        Normalizer.normalize(text, Normalizer.Form.NFKD)
            .replace(MARK, "")
            // Drop apostrophes before splitting, so elided words stay joined to what follows.
            .replace(APOSTROPHE, "")
            .lowercase()
            .split(GAP)
            .filter { it.isNotEmpty() }

    private val MARK = Regex("\\p{M}+")
    private val APOSTROPHE = Regex("['‘’ʼ`´]")
    /**
     * A leading separator leaves an empty first piece, which the filter drops.
     */
    private val GAP = Regex("[^\\p{L}\\p{N}]+")
}
