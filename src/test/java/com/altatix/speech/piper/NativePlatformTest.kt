/*
 * Checks how NativePlatform.of names a platform from the OS and architecture strings. Mac OS X and
 * Darwin both become osx, aarch64 becomes arm64 only on Windows, amd64 and x86_64 become x64, and
 * an unknown OS or processor gives null.
 */
package com.altatix.speech.piper

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test

class NativePlatformTest {
    @Test
    fun `a platform is named for its system and processor`() {
        assertEquals("osx-aarch64", NativePlatform.of("Mac OS X", "aarch64"))
        assertEquals("osx-x64", NativePlatform.of("Darwin", "x86_64"))
        assertEquals("linux-aarch64", NativePlatform.of("Linux", "aarch64"))
        assertEquals("win-arm64", NativePlatform.of("Windows 11", "aarch64"))
        assertEquals("win-x64", NativePlatform.of("Windows 11", "amd64"))
        assertNull(NativePlatform.of("SunOS", "amd64"))
        assertNull(NativePlatform.of("Linux", "riscv64"))
    }
}
