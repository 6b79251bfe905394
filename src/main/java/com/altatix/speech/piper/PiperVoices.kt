/*
 * Lists the offline Piper voices with the download archive, size in bytes and SHA-256 digest of
 * each, and finds a voice by the name its model file is called after. Each entry becomes a
 * ModelArchive under tts-models through its model property, which expects "<name>.onnx" and
 * tokens.txt, so name must match the model file inside that archive. DEFAULT and named both read
 * from ALL, so this list is the single place voices are added or removed.
 */
package com.altatix.speech.piper

/** The voices offered, the first of which is the default. */
object PiperVoices {
    /**
     * Order matters here: the first entry becomes DEFAULT, so moving another voice to the top
     * changes the default voice. The bytes and sha256 of an entry are handed on to ModelArchive
     * together with its archive name, so a changed archive needs all three updated at once.
     */
    val ALL = listOf(
        PiperVoice(
            name = "en_US-lessac-medium",
            label = "Lessac",
            about = "American English · female · clear and even",
            archive = "vits-piper-en_US-lessac-medium-int8",
            bytes = 20_969_179,
            sha256 = "f1c6d0295cf16087b05f80fdca5b44daca5cd78e2c425d419a42ba34929805f9",
        ),
        PiperVoice(
            name = "en_US-amy-medium",
            label = "Amy",
            about = "American English · female",
            archive = "vits-piper-en_US-amy-medium-int8",
            bytes = 21_028_122,
            sha256 = "bd23c0aa629eb3719448582f45ede49e8fa6a679061fed5eab16a6a6fd8e7e82",
        ),
        PiperVoice(
            name = "en_US-kristin-medium",
            label = "Kristin",
            about = "American English · female",
            archive = "vits-piper-en_US-kristin-medium-int8",
            bytes = 20_882_061,
            sha256 = "16289d7ee8e6b2311a0a0af6531a55f498f82499644a1bb6fddb991fe6fa950c",
        ),
        PiperVoice(
            name = "en_US-ryan-medium",
            label = "Ryan",
            about = "American English · male",
            archive = "vits-piper-en_US-ryan-medium-int8",
            bytes = 21_083_446,
            sha256 = "376eb489d42e98cb49f0e13a633e8d88580bd247ed8aacc298a733210404f771",
        ),
        PiperVoice(
            name = "en_US-joe-medium",
            label = "Joe",
            about = "American English · male",
            archive = "vits-piper-en_US-joe-medium-int8",
            bytes = 21_230_019,
            sha256 = "644527f29eca0ada5595d7b6e4daf6388f5ac0c4870b4d42996a6687fcefeb37",
        ),
        PiperVoice(
            name = "en_GB-alba-medium",
            label = "Alba",
            about = "British English · female",
            archive = "vits-piper-en_GB-alba-medium-int8",
            bytes = 21_104_326,
            sha256 = "f7581d123ae977f64f3032bb247d4deeac8440e881d918d36fdd36d8f1030fb7",
        ),
        PiperVoice(
            name = "en_GB-alan-medium",
            label = "Alan",
            about = "British English · male",
            archive = "vits-piper-en_GB-alan-medium-int8",
            bytes = 21_103_831,
            sha256 = "f0b2526c9600657141ccbbe412f6159dceedab5bab4ba4e8857d9443acb50de4",
        ),
    )

    /**
     * first() throws when the list is empty, so ALL must keep at least one voice; with the list as
     * it stands this is en_US-lessac-medium.
     */
    val DEFAULT: PiperVoice = ALL.first()

    /**
     * The match is exact and case-sensitive, so "en_us-amy-medium" gives null, and if two entries
     * ever shared a name the earlier one would win.
     */
    fun named(name: String): PiperVoice? = ALL.firstOrNull { it.name == name }
}
