package com.altatix.speech.openai

import com.altatix.speech.SpeechEngine
import com.altatix.speech.SpeechException
import com.altatix.speech.Voice
import java.io.IOException
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.file.Files
import java.nio.file.Path
import java.time.Duration
import kotlinx.coroutines.future.await
import tools.jackson.databind.json.JsonMapper

/**
 * Voices an OpenAI text-to-speech model.
 *
 * Every request gets [STYLE] as its instruction, so all voices read in the same manner.
 *
 * @param key reads the saved key on each use, so a key saved or forgotten is seen without
 *   a restart.
 */
class OpenAiEngine(
    private val key: () -> String?,
    private val base: URI = URI("https://api.openai.com/v1/"),
    private val model: String = MODEL,
    private val http: HttpClient = HttpClient.newBuilder()
        .connectTimeout(Duration.ofSeconds(20))
        .build(),
) : SpeechEngine {

    override val name = NAME
    private val mapper = JsonMapper.builder().build()

    override fun voices(): List<Voice> {
        // The key is read once here, so every voice in the list reports the same availability.
        val ready = key() != null
        return VOICES.map { voice ->
            Voice(
                id = "$NAME:$voice",
                engine = NAME,
                label = voice.replaceFirstChar { it.uppercase() },
                about = "OpenAI · the text is sent to OpenAI",
                offline = false,
                ready = ready,
                needs = if (ready) null else NEEDS_KEY,
            )
        }
    }

    override suspend fun speak(voice: String, text: String, out: Path) {
        if (voice !in VOICES) throw SpeechException(404, "There is no OpenAI voice $voice.")
        // The voice is checked first, so an unknown voice gets 404 even with no key saved.
        val secret = key() ?: throw SpeechException(409, NEEDS_KEY)
        val body = mapper.writeValueAsString(mapOf(
            "model" to model,
            "voice" to voice,
            "input" to text,
            "instructions" to STYLE,
            "response_format" to "wav",
        ))
        val request = HttpRequest.newBuilder(base.resolve("audio/speech"))
            .timeout(Duration.ofMinutes(2))
            .header("Authorization", "Bearer $secret")
            .header("Content-Type", "application/json")
            .POST(HttpRequest.BodyPublishers.ofString(body))
            .build()
        // Stream the WAV straight to disk.
        val response = send { http.sendAsync(request, HttpResponse.BodyHandlers.ofFile(out)).await() }
        if (response.statusCode() != 200) {
            // The error comes back as JSON in the same file.
            val said = runCatching {
                // On a non-200 reply the file at out holds the error body. Anything unreadable, or
                // JSON without error.message, gives "" and the message omits it.
                mapper.readTree(Files.readString(out)).path("error").path("message").asString("")
            }.getOrDefault("")
            throw SpeechException(refusal(response.statusCode()),
                "OpenAI did not read it (${response.statusCode()})" + if (said.isNotBlank()) ": ${said.take(200)}" else "")
        }
    }

    // A network failure means OpenAI could not be reached at all.
    private suspend fun <T> send(call: suspend () -> HttpResponse<T>): HttpResponse<T> =
        try {
            // Connect and request timeouts are IOExceptions too, so they also become 503.
            call()
        } catch (e: IOException) {
            throw SpeechException(503, "This machine could not reach OpenAI.", e)
        }

    // A refused key maps to 400, rate limiting stays 429, anything else is 502.
    private fun refusal(status: Int): Int = when (status) {
        // A refused key is reported as 400; for example, a 500 from OpenAI becomes 502.
        401, 403 -> 400
        429 -> 429
        else -> 502
    }

    companion object {
        const val NAME = "openai"
        const val MODEL = "gpt-4o-mini-tts"

        // The voices this engine offers.
        val VOICES = listOf("alloy", "ash", "ballad", "coral", "echo", "fable", "nova",
            "onyx", "sage", "shimmer", "verse")

        const val NEEDS_KEY = "Add an OpenAI API key in Settings, under AI"

        /** The one house style: a friendly guide, at an even pace. */
        const val STYLE = "Speak as a clear, friendly guide walking someone through an app, at an even pace."
    }
}
