/*
 * Builds one SpeechService over the OpenAI, Piper and Kokoro engines plus a WhisperTranscriber,
 * with the offline models sharing one ModelDownloads folder under the home directory. It then
 * either prints the voice table or speaks the given text and transcribes the result to compare it
 * with the input.
 */
package com.altatix.speech.example

import com.altatix.speech.Heard
import com.altatix.speech.SpeechException
import com.altatix.speech.SpeechService
import com.altatix.speech.download.ModelDownloads
import com.altatix.speech.kokoro.KokoroEngine
import com.altatix.speech.openai.OpenAiEngine
import com.altatix.speech.piper.PiperEngine
import com.altatix.speech.whisper.WhisperTranscriber
import java.net.URI
import java.nio.file.Path
import kotlin.system.exitProcess
import kotlinx.coroutines.runBlocking

/**
 * With no arguments, lists the voices; with a voice id and a text, says the text and, where a
 * transcriber is ready, hears it back.
 *
 * Settings come from the environment: SPEECH_HOME (the models and the cache), OPENAI_API_KEY, read on
 * each use, and OPENAI_BASE_URL.
 */
fun main(args: Array<String>) = runBlocking {
    val home = Path.of(System.getenv("SPEECH_HOME") ?: "${System.getProperty("user.home")}/.speech")
    val downloads = ModelDownloads(home.resolve("models"))
    val openAi = OpenAiEngine(
        key = { System.getenv("OPENAI_API_KEY")?.takeIf { it.isNotBlank() } },
        base = URI(System.getenv("OPENAI_BASE_URL") ?: "https://api.openai.com/v1/"),
    )
    val speech = SpeechService(home.resolve("cache"), listOf(openAi, PiperEngine(downloads), KokoroEngine(downloads)))
    val transcriber = WhisperTranscriber(downloads)

    if (args.isEmpty()) {
        // Each row is the id, whether the voice is ready, and what it still needs, left blank when
        // it needs nothing.
        speech.voices().forEach { println("${it.id}\t${it.ready}\t${it.needs ?: ""}") }
        return@runBlocking
    }
    // Every argument after the voice id is joined with single spaces, so the text need not be
    // quoted.
    val text = args.drop(1).joinToString(" ")
    try {
        val said = speech.say(args[0], text)
        println("${said.file}\t${said.durationMs} ms")
        if (transcriber.ready) {
            val heard = transcriber.transcribe(said.file)
            println("heard: $heard\tdiffers: ${Heard.differs(text, heard)}")
        }
    } catch (failure: SpeechException) {
        System.err.println("${failure.status}: ${failure.message}")
        exitProcess(1)
    } finally {
        // Closed even when the transcriber was never ready and nothing was transcribed.
        transcriber.close()
    }
}
