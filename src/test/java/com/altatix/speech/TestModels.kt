/*
 * Test helpers: lay fakes a fetched model with empty files, and status runs a suspending call that
 * must throw a SpeechException and returns that exception's status.
 */
package com.altatix.speech

import com.altatix.speech.download.ModelArchive
import com.altatix.speech.download.ModelDownloads
import java.nio.file.Files
import java.nio.file.Path
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.assertThrows

/** Lays [model] into [home] as if it had been fetched: the files it holds, then READY. */
fun lay(home: Path, model: ModelArchive) {
    val folder = home.resolve(model.name)
    for (file in model.holds + ModelDownloads.READY) {
        Files.createDirectories(folder.resolve(file).parent)
        // createFile fails if the file already exists, so a model can be laid only once per
        // folder.
        Files.createFile(folder.resolve(file))
    }
}

/** The status of the SpeechException that [call] throws. */
fun status(call: suspend () -> Unit): Int = assertThrows<SpeechException> { runBlocking { call() } }.status
