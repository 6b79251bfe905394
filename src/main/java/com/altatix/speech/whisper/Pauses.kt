package com.altatix.speech.whisper

import com.altatix.speech.Sound

/**
 * Where a recording may be cut into pieces.
 *
 * A long recording is fed to the recogniser in pieces. Each cut is made at the
 * quietest stretch near the end of the piece, so that a word is less likely to be
 * cut through.
 */
object Pauses {
    /** The longest piece. */
    const val LONGEST_MS = 25_000L

    /** How far before the end of a piece a cut looks for the quietest stretch. */
    const val SEARCH_MS = 10_000L

    /** The length of the stretch whose energy is compared. */
    const val REST_MS = 200L

    /**
     * [sound] split where it is quietest, nothing longer than [longestMs].
     *
     * A sound no longer than that is returned whole.
     *
     * Requires 1 <= restMs <= searchMs < longestMs.
     */
    fun split(
        sound: Sound,
        longestMs: Long = LONGEST_MS,
        searchMs: Long = SEARCH_MS,
        restMs: Long = REST_MS,
    ): List<Sound> {
        // Because a rest fits in the search, at least one stretch is compared. Because the search
        // is shorter than a piece, every cut lies after the last one, so the loop ends.
        require(1 <= restMs && restMs <= searchMs && searchMs < longestMs) {
            "A rest fits in the search, and the search in a piece."
        }
        val samples = sound.samples
        val longest = ms(longestMs, sound.sampleRate)
        val search = ms(searchMs, sound.sampleRate)
        val rest = ms(restMs, sound.sampleRate)
        val pieces = ArrayList<Sound>()
        var from = 0
        // While more than one piece is left, cut at the quietest stretch within the
        // last [search] samples of the longest possible piece; the rest is the last piece.
        while (samples.size - from > longest) {
            // At 16 kHz with the defaults, the window spans 240,000 to 400,000 samples past from.
            // The cut lands 241,600 to 398,400 samples in, so each piece is 15.1 s to 24.9 s long.
            val end = quietest(samples, from + longest - search, from + longest, rest)
            pieces.add(Sound(samples.copyOfRange(from, end), sound.sampleRate))
            from = end
        }
        pieces.add(Sound(samples.copyOfRange(from, samples.size), sound.sampleRate))
        return pieces
    }

    private fun quietest(samples: FloatArray, from: Int, until: Int, rest: Int): Int {
        // Stretches overlap by three quarters. The step is at least 1 so the scan moves when rest
        // is under 4.
        val step = (rest / 4).coerceAtLeast(1)
        var best = from
        var least = Double.MAX_VALUE
        var at = from
        while (at + rest <= until) {
            var energy = 0.0
            for (i in at until at + rest) {
                energy += (samples[i] * samples[i]).toDouble()
            }
            // The strict comparison keeps the earliest stretch on ties.
            if (energy < least) {
                least = energy
                best = at
            }
            at += step
        }
        // The cut falls in the middle of the quietest stretch.
        return best + rest / 2
    }

    /**
     * Multiplying as Long avoids Int overflow. For example, 25,000 ms at 16,000 Hz gives 400,000
     * samples. The result is never 0.
     */
    private fun ms(ms: Long, sampleRate: Int): Int = (ms * sampleRate / 1_000).toInt().coerceAtLeast(1)
}
