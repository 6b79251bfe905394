package com.altatix.speech.download

import com.altatix.speech.SpeechException
import java.io.BufferedInputStream
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.security.DigestInputStream
import java.security.MessageDigest
import java.time.Duration
import java.util.Comparator
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.withContext
import kotlinx.coroutines.future.await
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream
import org.apache.commons.compress.archivers.tar.TarConstants
import org.apache.commons.compress.compressors.bzip2.BZip2CompressorInputStream

/**
 * Fetches release archives into the model home.
 *
 * An archive is kept only when its size and SHA-256 match what the catalogue states.
 * It is unpacked into a scratch folder and only then moved into place, so the home
 * never holds a half-fetched model. Two callers asking for the same model share one
 * download.
 */
class ModelDownloads(
    private val home: Path,
    private val base: URI = URI("https://github.com/k2-fsa/sherpa-onnx/releases/download/"),
    private val http: HttpClient = HttpClient
        .newBuilder()
        .followRedirects(HttpClient.Redirect.NORMAL)
        .connectTimeout(Duration.ofSeconds(20))
        .build(),
) {
    private val locks = ConcurrentHashMap<String, Mutex>()

    /** Where the model sits, or null when it has not been fetched yet. */
    fun folder(model: ModelArchive): Path? {
        return home.resolve(model.name).takeIf { Files.isRegularFile(it.resolve(READY)) }
    }

    /** Fetches the model unless it is already on disk. Idempotent and concurrency-safe. */
    suspend fun ensure(model: ModelArchive): Path {
        // Fast path without the lock. READY is written only after every check, so its presence
        // means the folder is complete.
        folder(model)?.let { return it }
        // There is one Mutex per model name, and entries are never removed.
        val lock = locks.computeIfAbsent(model.name) { Mutex() }
        // Checks again under the lock, because a caller that waited may find the model already
        // fetched by the one that held it; only one download runs per name.
        return lock.withLock { folder(model) ?: download(model) }
    }

    private suspend fun download(model: ModelArchive): Path {
        runInterruptible(Dispatchers.IO) { Files.createDirectories(home) }

        val request = HttpRequest
            .newBuilder(base.resolve("${model.release}/${model.name}.tar.bz2"))
            .timeout(Duration.ofMinutes(10))
            .GET()
            .build()

        val response: HttpResponse<InputStream> = try {
            http.sendAsync(request, HttpResponse.BodyHandlers.ofInputStream()).await()
        } catch (failure: IOException) {
            throw SpeechException(503, "${model.label} could not be downloaded: this machine could not reach GitHub.", failure)
        }

        // The scratch folder sits inside home so the final ATOMIC_MOVE stays on one file store,
        // which an atomic move requires.
        val work = runInterruptible(Dispatchers.IO) { Files.createTempDirectory(home, ".download-") }

        try {
            return runInterruptible(Dispatchers.IO) {
                interruptibly {
                    // The body is closed on every path, including a status other than 200.
                    response.body().use { body ->
                        if (response.statusCode() != HttpURLConnection.HTTP_OK) {
                            throw SpeechException(
                                502,
                                "${model.label} could not be downloaded (GitHub answered ${response.statusCode()}).",
                            )
                        }

                        val archive = work.resolve("model.tar.bz2")
                        val digest = MessageDigest.getInstance("SHA-256")
                        val written = try {
                            Files.copy(DigestInputStream(body, digest), archive)
                        } catch (failure: IOException) {
                            // A killed task closes the body to unblock this read, and that is told
                            // apart from the connection dying so the caller sees which one it was.
                            if (failure.givenUp()) throw failure
                            throw SpeechException(503, "${model.label} stopped arriving part way through its download.", failure)
                        }

                        // Lowercase hex, two digits per byte (0x0a gives "0a"), so the 32-byte
                        // digest gives 64 characters and must match model.sha256 exactly.
                        val sum = digest.digest().joinToString("") { "%02x".format(it) }
                        if (written != model.bytes || sum != model.sha256) {
                            throw SpeechException(
                                502,
                                "${model.label} that arrived is not the one expected (its size or checksum differs), so it was not kept.",
                            )
                        }

                        val unpacked = Files.createDirectories(work.resolve("unpacked"))
                        unpack(archive, into = unpacked)

                        // The archive must unpack to a single folder named after the model.
                        val folder = unpacked.resolve(model.name)
                        model.holds
                            .firstOrNull { !Files.isRegularFile(folder.resolve(it)) }
                            ?.let { missing ->
                                throw SpeechException(502, "${model.label} arrived without $missing.")
                            }

                        // READY is created before the move so it travels with the folder and
                        // appears in home at the same moment.
                        Files.createFile(folder.resolve(READY))

                        val target = home.resolve(model.name)
                        // Clears a leftover folder that lacks READY, since folder() returned null
                        // for it.
                        deleteTree(target)
                        Files.move(folder, target, StandardCopyOption.ATOMIC_MOVE)
                        target
                    }
                }
            }
        } finally {
            // NonCancellable lets the scratch folder, archive included, be removed even when the
            // coroutine was cancelled.
            withContext(NonCancellable + Dispatchers.IO) { deleteTree(work) }
        }
    }

    /**
     * An interrupt shows up either as the cause or only as the thread's interrupted flag, so both
     * are checked.
     */
    private fun IOException.givenUp(): Boolean =
        cause is InterruptedException || Thread.currentThread().isInterrupted

    /**
     * Turns an I/O failure caused by an interrupt into an [InterruptedException], so that it
     * is read as a kill rather than a failure.
     */
    private inline fun <T> interruptibly(work: () -> T): T {
        try {
            return work()
        } catch (failure: IOException) {
            // Inside runInterruptible, an InterruptedException is turned into a
            // CancellationException, so a kill is not reported as a download failure.
            if (failure.givenUp()) throw InterruptedException()
            throw failure
        }
    }

    companion object {
        /** Marks a model folder as complete; written last. */
        const val READY = ".ready"

        /**
         * Unpacks a bzip2-compressed tar of one directory into [into].
         *
         * Entries must stay beneath [into]; an archive that names a path outside its own folder is
         * refused rather than skipped.
         */
        fun unpack(archive: Path, into: Path) {
            val root = into.toAbsolutePath().normalize()
            TarArchiveInputStream(
                BZip2CompressorInputStream(
                    BufferedInputStream(Files.newInputStream(archive)),
                ),
            ).use { tar ->
                while (true) {
                    // The tar reader ignores interruption, so the loop checks for it itself.
                    if (Thread.currentThread().isInterrupted) throw InterruptedException()
                    val entry = tar.nextEntry ?: break
                    val target = root.resolve(entry.name).normalize()
                    // An entry that normalises to the root itself, such as "./", is also refused,
                    // as is one like "../x" that leaves it.
                    if (!target.startsWith(root) || target == root) {
                        throw SpeechException(502, "An archive names a path outside its folder: ${entry.name.take(80)}.")
                    }
                    when {
                        entry.isDirectory -> Files.createDirectories(target)
                        // Anything other than a plain file or a directory is refused.
                        entry.linkFlag != TarConstants.LF_OLDNORM &&
                            entry.linkFlag != TarConstants.LF_NORMAL ->
                            throw SpeechException(502, "An archive holds something that is not a file: ${entry.name.take(80)}.")
                        else -> {
                            // The parent is created here because an archive may omit directory
                            // entries.
                            Files.createDirectories(target.parent)
                            // Copies only the current entry's bytes. A duplicate name is
                            // overwritten by the later entry.
                            Files.copy(tar, target, StandardCopyOption.REPLACE_EXISTING)
                        }
                    }
                }
            }
        }

        /** Deletes [path] and everything beneath it; does nothing when it does not exist. */
        fun deleteTree(path: Path) {
            if (!Files.exists(path)) return
            // Reverse order deletes children before parents, for example a/b/c, then a/b, then a.
            Files.walk(path).use { stream ->
                stream.sorted(Comparator.reverseOrder()).forEach { Files.deleteIfExists(it) }
            }
        }
    }
}
