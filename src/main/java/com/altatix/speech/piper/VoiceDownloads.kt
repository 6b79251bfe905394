package com.altatix.speech.piper

import com.altatix.speech.SpeechException
import com.altatix.speech.Voice
import com.altatix.speech.download.ModelArchive
import com.altatix.speech.download.ModelDownloads
import java.nio.file.Path

/**
 * What the offline engines share: a voice reads only where the native code is and once its model
 * archive has been fetched into [downloads].
 */
internal class VoiceDownloads(
    private val downloads: ModelDownloads,
    private val native: () -> Boolean,
) {
    /** A voice on [model], ready when the native code is there and the model is fetched. */
    fun voice(id: String, engine: String, label: String, about: String, model: ModelArchive): Voice {
        val runs = native()
        val fetched = downloads.folder(model) != null
        return Voice(
            id = id,
            engine = engine,
            label = label,
            about = about,
            offline = true,
            ready = runs && fetched,
            needs = when {
                !runs -> NO_NATIVE
                !fetched -> "${model.label} has not been downloaded yet."
                else -> null
            },
            // Once the model is fetched there is nothing left to download.
            downloadBytes = if (fetched) null else model.bytes,
        )
    }

    /** The folder of [model], fetched on first use; 501 where the native code is missing. */
    suspend fun ensure(model: ModelArchive): Path {
        if (!native()) throw SpeechException(501, NO_NATIVE)
        return downloads.ensure(model)
    }

    companion object {
        const val NO_NATIVE = "Offline voices do not run on this machine."
    }
}
