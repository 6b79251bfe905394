/*
 * Checks that Heard.differs ignores accents, case, punctuation and both curly and straight
 * apostrophes, yet flags a changed word.
 */
package com.altatix.speech

import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class HeardTest {
    @Test
    fun `accents, case, punctuation and apostrophes are set aside, other words differ`() {
        assertFalse(Heard.differs("Café, l'été!", "cafe lete"))
        assertFalse(Heard.differs("Don’t STOP.", "dont stop"))
        assertTrue(Heard.differs("Café, l'été!", "cafe lait"))
    }
}
