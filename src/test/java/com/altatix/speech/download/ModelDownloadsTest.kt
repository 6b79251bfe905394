/*
 * Serves a tar.bz2 archive from a JDK HttpServer on loopback and checks how ModelDownloads fetches
 * it. The archive is downloaded once, unpacked, marked with the READY file, and later calls are
 * answered from disk. A wrong size, a wrong SHA-256, a failed request or a missing held file each
 * give 502 and leave the models folder empty, and an entry whose path climbs out of its folder is
 * refused.
 */
package com.altatix.speech.download

import com.altatix.speech.status
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URI
import java.nio.file.Files
import java.nio.file.Path
import java.security.MessageDigest
import kotlinx.coroutines.runBlocking
import org.apache.commons.compress.archivers.tar.TarArchiveEntry
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream
import org.apache.commons.compress.compressors.bzip2.BZip2CompressorOutputStream
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class ModelDownloadsTest {
    @TempDir
    lateinit var dir: Path

    /**
     * Port 0 lets the system pick a free port, which is read back from server.address.
     */
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    /**
     * Counts archive requests, so a test can show that a second ensure did not fetch again.
     */
    private var requests = 0

    @AfterEach
    fun stop() = server.stop(0)

    /** Serves [archive] as release `r` of model `m`, and the ModelArchive that describes it. */
    private fun serve(archive: ByteArray): Pair<ModelDownloads, ModelArchive> {
        // The URL path is the release, then the model name with .tar.bz2, so release r of model m
        // is /r/m.tar.bz2.
        server.createContext("/r/m.tar.bz2") { exchange ->
            requests++
            exchange.sendResponseHeaders(200, archive.size.toLong())
            exchange.responseBody.use { it.write(archive) }
        }
        server.start()
        // The hex SHA-256 of the exact bytes served, so the description matches the archive unless
        // a test changes a field.
        val sum = MessageDigest.getInstance("SHA-256").digest(archive).joinToString("") { "%02x".format(it) }
        val downloads = ModelDownloads(dir.resolve("models"), URI("http://127.0.0.1:${server.address.port}/"))
        return downloads to ModelArchive("m", "r", "The test model", archive.size.toLong(), sum, listOf("a.txt"))
    }

    private fun tarBz2(vararg entries: Pair<String, String>): ByteArray {
        val bytes = ByteArrayOutputStream()
        TarArchiveOutputStream(BZip2CompressorOutputStream(bytes)).use { tar ->
            for ((name, text) in entries) {
                // A tar entry needs its size before its bytes; the character count equals the byte
                // count here only because the texts are ASCII.
                tar.putArchiveEntry(TarArchiveEntry(name).apply { size = text.length.toLong() })
                tar.write(text.toByteArray())
                tar.closeArchiveEntry()
            }
        }
        return bytes.toByteArray()
    }

    @Test
    fun `an archive is fetched once, unpacked and marked ready`() = runBlocking {
        // The entries sit under m/ yet are read back as a.txt and sub/b.txt from the returned
        // folder, so the archive's top folder becomes the model folder.
        val (downloads, model) = serve(tarBz2("m/a.txt" to "hello", "m/sub/b.txt" to "there"))
        // folder gives null until the model is ready.
        assertNull(downloads.folder(model))
        val folder = downloads.ensure(model)
        assertEquals("hello", Files.readString(folder.resolve("a.txt")))
        assertEquals("there", Files.readString(folder.resolve("sub/b.txt")))
        assertTrue(Files.isRegularFile(folder.resolve(ModelDownloads.READY)))
        assertEquals(folder, downloads.folder(model))
        assertEquals(folder, downloads.ensure(model))
        assertEquals(1, requests)
    }

    @Test
    fun `an archive that is not the one expected is refused and nothing is kept`() {
        val (downloads, model) = serve(tarBz2("m/a.txt" to "hello"))
        assertEquals(502, status { downloads.ensure(model.copy(bytes = model.bytes + 1)) })
        assertEquals(502, status { downloads.ensure(model.copy(sha256 = "0".repeat(64))) })
        // Not served: the server answers 404.
        assertEquals(502, status { downloads.ensure(model.copy(release = "other")) })
        // Served and matching, but without a file a valid install holds.
        assertEquals(502, status { downloads.ensure(model.copy(holds = listOf("b.txt"))) })
        assertEquals(listOf<Path>(), Files.list(dir.resolve("models")).use { it.toList() })
    }

    @Test
    fun `an archive entry outside its folder is refused`() {
        // The second entry would land two levels above the model folder.
        val (downloads, model) = serve(tarBz2("m/a.txt" to "hello", "../../escaped.txt" to "out"))
        assertEquals(502, status { downloads.ensure(model) })
        assertFalse(Files.exists(dir.resolve("models").resolve("escaped.txt")))
        assertNull(downloads.folder(model))
    }
}
