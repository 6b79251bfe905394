package com.altatix.speech.piper

/**
 * The platform the process runs on, named as the native library folders under
 * `sherpa-onnx/native/` on the class path are.
 */
object NativePlatform {
    /**
     * The platform for [os] and [arch], such as `osx-aarch64` or `linux-x64`, or
     * `null` where it is not one of the known ones. The mac check comes first,
     * because "darwin" also contains "win".
     */
    fun of(
        os: String = System.getProperty("os.name"),
        arch: String = System.getProperty("os.arch"),
    ): String? {
        // Both are lowercased so that values such as "Mac OS X" or "AMD64" match the lowercase
        // names below.
        val system = os.lowercase()
        val cpu = arch.lowercase()
        val family = when {
            "mac" in system || "darwin" in system -> "osx"
            "linux" in system -> "linux"
            "win" in system -> "win"
            else -> return null
        }
        // 64-bit ARM is named arm64 on Windows and aarch64 elsewhere; other CPUs are not supported.
        val machine = when (cpu) {
            "aarch64", "arm64" -> if (family == "win") "arm64" else "aarch64"
            "x86_64", "x64", "amd64" -> "x64"
            else -> return null
        }
        // For example, "Mac OS X" on "aarch64" gives "osx-aarch64", and "Windows" on "amd64" gives
        // "win-x64".
        return "$family-$machine"
    }

    /** Whether a native library folder for this platform is on the class path. */
    fun available(loader: ClassLoader = NativePlatform::class.java.classLoader): Boolean =
        of()?.let { loader.getResource("sherpa-onnx/native/$it/") != null } ?: false
}
