// Stand-in for OpenAI's speech endpoint, which cannot be reached here: it listens on loopback, checks the
// key and the request, and answers a WAV of the input in the tone code of the sherpa-onnx stand-in.
package com.altatix.speech.stubs

import com.k2fsa.sherpa.onnx.Tones
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.nio.ByteOrder
import tools.jackson.databind.json.JsonMapper

object OpenAiStandIn {
    private val mapper = JsonMapper.builder().build()

    /** Serves `POST /v1/audio/speech` on loopback at [port] (0 takes a free one) for the one [key]. */
    fun start(port: Int, key: String): HttpServer {
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
        server.createContext("/v1/audio/speech") { exchange ->
            try {
                val request = runCatching { mapper.readTree(exchange.requestBody.readAllBytes()) }.getOrNull()
                val (status, answer) = when {
                    exchange.requestHeaders.getFirst("Authorization") != "Bearer $key" ->
                        401 to error("Incorrect API key provided.")
                    // Any string passes as model or voice here, while OpenAI's endpoint refuses
                    // names it does not know.
                    request == null || listOf("model", "voice", "input").any { !request.path(it).isString } ->
                        400 to error("The body needs a model, a voice and an input.")
                    request.path("input").asString().isEmpty() -> 400 to error("The input is empty.")
                    else -> 200 to wav(Tones.say(request.path("input").asString()))
                }
                // The body is always WAV here, whereas OpenAI's endpoint returns MP3 unless
                // response_format asks for another format.
                exchange.responseHeaders.add("Content-Type", if (status == 200) "audio/wav" else "application/json")
                exchange.sendResponseHeaders(status, answer.size.toLong())
                exchange.responseBody.write(answer)
            } finally {
                exchange.close()
            }
        }
        server.start()
        return server
    }

    private fun error(message: String): ByteArray =
        mapper.writeValueAsBytes(mapOf("error" to mapOf("message" to message)))

    /** The samples as a mono 16-bit PCM WAV at the stand-in synthesis's rate. */
    private fun wav(samples: FloatArray): ByteArray {
        val data = samples.size * 2
        val buffer = ByteBuffer.allocate(44 + data).order(ByteOrder.LITTLE_ENDIAN)
            .put("RIFF".toByteArray()).putInt(36 + data).put("WAVE".toByteArray())
            .put("fmt ".toByteArray()).putInt(16).putShort(1).putShort(1)
            .putInt(Tones.RATE).putInt(Tones.RATE * 2).putShort(2).putShort(16)
            .put("data".toByteArray()).putInt(data)
        samples.forEach { buffer.putShort((it * Short.MAX_VALUE).toInt().toShort()) }
        return buffer.array()
    }

    /** `PORT KEY`: serves until the process is stopped. */
    @JvmStatic
    fun main(args: Array<String>) {
        require(args.size == 2) { "Give the port and the one key it accepts." }
        val server = start(args[0].toInt(), args[1])
        println("OpenAI stand-in on http://127.0.0.1:${server.address.port}/v1/")
    }
}
