// Stand-in for sherpa-onnx's neural voices and recogniser, which cannot be had here: each letter and
// digit is a tone whose pitch stands for it, so what one side says the other reads back.
package com.k2fsa.sherpa.onnx

import java.io.File
import java.text.Normalizer
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.roundToInt
import kotlin.math.sin

/** The tone code: one pitch for each of a–z and 0–9. */
object Tones {
    /** The rate the stand-in synthesis speaks at. */
    const val RATE = 22_050

    private const val SYMBOLS = "abcdefghijklmnopqrstuvwxyz0123456789"
    private const val LOWEST_HZ = 300.0
    private const val STEP_HZ = 60.0
    private const val TONE_MS = 50
    private const val LETTER_GAP_MS = 15
    private const val WORD_GAP_MS = 80
    private const val LOUD = 0.05f
    private const val QUIET_MS = 3

    /** The words of [text] as the tone code spells them: lowercase, accents and punctuation gone. */
    fun words(text: String): List<String> =
        Normalizer.normalize(text, Normalizer.Form.NFKD).lowercase()
            .replace(Regex("\\p{M}+"), "")
            .split(Regex("[^a-z0-9]+"))
            .filter { it.isNotEmpty() }

    /** The samples of one word at [RATE], after a word's silence unless it is the first. */
    fun word(word: String, first: Boolean, speed: Float): FloatArray {
        val samples = ArrayList<Float>()
        fun silence(ms: Int) = repeat(length(ms, speed)) { samples.add(0f) }
        if (!first) silence(WORD_GAP_MS)
        word.forEachIndexed { index, symbol ->
            if (index > 0) silence(LETTER_GAP_MS)
            val hz = LOWEST_HZ + STEP_HZ * SYMBOLS.indexOf(symbol)
            repeat(length(TONE_MS, speed)) { samples.add(0.5f * sin(2 * PI * hz * it / RATE).toFloat()) }
        }
        return samples.toFloatArray()
    }

    /** [text] spoken at [RATE]. */
    fun say(text: String): FloatArray =
        words(text).mapIndexed { index, word -> word(word, index == 0, 1f) }
            .fold(FloatArray(0)) { all, word -> all + word }

    /**
     * Reads tones back: each loud stretch is one symbol, named by its pitch from its zero crossings,
     * and a silence longer than the tone before it ends a word.
     */
    fun hear(samples: FloatArray, rate: Int): String {
        val quiet = (rate * QUIET_MS / 1000).coerceAtLeast(1)
        val tones = ArrayList<IntRange>()
        var start = -1
        var last = -1
        for (i in samples.indices) {
            if (abs(samples[i]) <= LOUD) continue
            if (start >= 0 && i - last > quiet) {
                tones.add(start..last)
                start = i
            }
            if (start < 0) start = i
            last = i
        }
        if (start >= 0) tones.add(start..last)
        val text = StringBuilder()
        tones.forEachIndexed { index, tone ->
            val symbol = symbol(samples, tone, rate) ?: return@forEachIndexed
            val before = tones.getOrNull(index - 1)
            if (before != null && text.isNotEmpty() && tone.first - before.last > before.last - before.first) {
                text.append(' ')
            }
            text.append(symbol)
        }
        return text.toString()
    }

    private fun symbol(samples: FloatArray, tone: IntRange, rate: Int): Char? {
        val crossings = (tone.first + 1..tone.last).filter { (samples[it - 1] < 0f) != (samples[it] < 0f) }
        if (crossings.size < 2) return null
        val hz = (crossings.size - 1) * rate / (2.0 * (crossings.last() - crossings.first()))
        return SYMBOLS[((hz - LOWEST_HZ) / STEP_HZ).roundToInt().coerceIn(0, SYMBOLS.length - 1)]
    }

    private fun length(ms: Int, speed: Float) = (RATE * ms / 1000f / speed).roundToInt()

    /** Refuses, as the real library would, a model whose files are not there. */
    fun need(vararg files: String) = files.forEach {
        require(File(it).isFile) { "No model file at $it." }
    }
}
