package com.jetbrains.toolbox

import com.jetbrains.toolbox.manager.DownloadManager
import com.jetbrains.toolbox.manager.FileDownloader
import java.io.File
import java.io.InterruptedIOException
import kotlin.coroutines.coroutineContext
import kotlin.time.TimeSource
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import okhttp3.Request
import okio.FileSystem
import okio.Path
import okio.Path.Companion.toOkioPath
import okio.buffer
import org.tinylog.kotlin.Logger

/**
 * Implementation of a file downloader that retries interrupted downloads, resumes
 * partially written files, and handles duplicate downloads and cancellations.
 */
class FileDownloaderImpl(
    private val downloadManager: DownloadManager,
    private val fileSystem: FileSystem = FileSystem.SYSTEM,
) : FileDownloader {

    private val lock = Mutex()
    private val activeDownloads = mutableMapOf<String, ActionProgress>()

    /**
     * Downloads a file from the given URL to the specified local path.
     *
     * - If the target file already exists with the expected size, no download occurs.
     * - Tracks active downloads to handle duplicate requests for the same resource.
     * - Supports cancellation and progress reporting via ActionProgress.
     * - Makes up to 20 download attempts.
     *
     * @param url The HTTP(S) URL to download from.
     * @param targetFile The local file to save data to.
     * @param exactSize If specified, only consider the download successful if the target file
     * is `exactSize` bytes long.
     * @param progress ActionProgress to report download progress or handle cancellation.
     * @param authorization Optional authorization header value.
     * @return [DownloadResult] containing the downloaded file or error details.
     */
    override suspend fun getFile(url: String, targetFile: File, exactSize: Long,
                                 progress: ActionProgress, authorization: String?)
    = getFile(url, targetFile.toOkioPath(), exactSize, progress, authorization)

    /**
     * Downloads a file from the given URL to the specified local path.
     *
     * - If the target file already exists with the expected size, no download occurs.
     * - Tracks active downloads to handle duplicate requests for the same resource.
     * - Supports cancellation and progress reporting via ActionProgress.
     * - Makes up to 20 download attempts.
     *
     * @param url The HTTP(S) URL to download from.
     * @param targetFile The local file to save data to.
     * @param exactSize If specified, only consider the download successful if the target file
     * is `exactSize` bytes long.
     * @param progress ActionProgress to report download progress or handle cancellation.
     * @param authorization Optional authorization header value.
     * @return [DownloadResult] containing the downloaded file or error details.
     */
    override suspend fun getFile(url: String, targetFile: Path, exactSize: Long,
                                 progress: ActionProgress, authorization: String?): DownloadResult {
        // Only the first caller for a URL registers its progress; a concurrent caller gets the
        // existing entry back and waits on it instead of writing to the same file in parallel.
        val active = lock.withLock { activeDownloads.putIfAbsent(url, progress) }
        if (active != null) {
            active.awaitFinish()

            // If the existing state is cancelled, don't continue with this download too
            if (active.state.value.isCanceled
                // if the file exists but is the wrong size (was cancelled in the middle of a download)
                || (exactSize >= 0 && fileSystem.metadataOrNull(targetFile)?.size != exactSize)) {
                // A waiter never retries a download the first caller abandoned; it only proceeds
                // past this point if the first caller's file matches exactsize or no size was
                // given.
                return DownloadResult.Failed("Cancelled")
            }
        }

        // The finally block must run on every return below, including early ones inside the retry
        // loop, so the URL entry is always released.
        return try {

            // Fast path: check if file existing is the correct size
            val expectedSize = if (exactSize >= 0) exactSize else tryGetSize(url, authorization) ?: -1
            // A missing file counts as zero bytes, so with an expected size of zero an absent file
            // is treated as already downloaded.
            val size = fileSystem.metadataOrNull(targetFile)?.size ?: 0
            // When exactSize is negative and the HEAD request fails or omits Content-Length,
            // expectedSize is -1 and can never equal a real size, so the download always proceeds.
            if (size == expectedSize) {
                return DownloadResult.Downloaded(null, null, null, null, null, downloadedSize = exactSize)
            }

            // Report existing progress
            if (size > progress.currentStep) {
                progress.advance(size - progress.currentStep)
            }
            // This passes exactSize, not expectedSize, so a size learned only from the HEAD
            // request is not reported as the total.
            progress.totalSteps(exactSize)

            val request = createNewRequest(url, authorization).get()

            // Try to download the file
            repeat(20) { attempt ->
                if (progress.state.value.isCanceled) {
                    return DownloadResult.Cancelled
                }

                // If there's an existing file on the disk, we try to resume from there
                val writtenBytes = fileSystem.metadataOrNull(targetFile)?.size ?: 0
                // Each attempt re-reads the on-disk size, so bytes appended by a failed attempt
                // are kept and the next request resumes after them.
                val getResult = getFromOffset(request, writtenBytes, targetFile, exactSize, progress)
                if (getResult is DownloadResult.Failed) {
                    when(getResult.error) {
                        "Authorization required", "Forbidden" -> return getResult
                        "Range error" -> {
                            // Report what is already on disk as downloaded
                            return DownloadResult.Downloaded(null, null, null, null, null,
                                downloadedSize = fileSystem.metadata(targetFile).size ?: 0)
                        }
                    }

                    // Authorization, forbidden and not-found errors are treated as permanent and
                    // returned without retrying; everything else is retried.
                    if (getResult.error.endsWith("not found")) return getResult

                    Logger.info("Download attempt failed: ${getResult.error}, retrying")
                    // The delay grows linearly with the attempt index: 0 s before the second
                    // attempt, 1 s before the third, up to 19 s before the twentieth.
                    delay(1000L * attempt)
                } else {
                    return getResult
                }
            }

            DownloadResult.Failed("Failed to download $url in 20 attempts")
        } finally {
            lock.withLock {
                // The entry is removed only if it still belongs to this call's progress, so a
                // waiter finishing here cannot drop another caller's registration.
                if (activeDownloads[url] == progress) {
                    activeDownloads.remove(url)
                }
            }
        }
    }

    /**
     * Attempts to get the size of a resource using an HTTP HEAD request.
     *
     * @param url The URL to request metadata from.
     * @param authorization Optional authorization header.
     * @return Size of the resource in bytes, -1 if the request was not successful,
     * or null if the size is not reported.
     */
    private suspend fun tryGetSize(url: String, authorization: String?): Long? {
        val request = createNewRequest(url, authorization).head()
        val call = coroutineContext.httpClient.newCall(request.build())
        // A non-success status yields -1 while a success without a parseable Content-Length yields
        // null; the caller maps both to -1.
        return call.await().use { response ->
            if (response.isSuccessful) response.header("Content-Length")?.toLongOrNull()
            else -1
        }
    }

    /**
     * Downloads a resource from the server beginning at a specific byte offset.
     * Handles Range requests, progress reporting, cancellation, timeouts, and
     * partially written files.
     *
     * @param request OkHttp request builder for the download.
     * @param fromByte Byte offset to resume from.
     * @param targetFile Local file to append downloaded data to.
     * @param exactSize Expected size of the whole file if known.
     * @param progress ActionProgress for reporting download progress.
     * @return DownloadResult indicating success, cancellation, or failure.
     */
    private suspend fun getFromOffset(request: Request.Builder,
                                      fromByte: Long,
                                      targetFile: Path,
                                      exactSize: Long,
                                      progress: ActionProgress): DownloadResult {

        // A file already longer than exactSize cannot be fixed by appending, so it fails instead
        // of requesting a range.
        if (exactSize != -1L) {
            if (fromByte > exactSize) {
                return DownloadResult.Failed("Response is too long: $fromByte received, expected $exactSize")
            }

            if (fromByte == exactSize) return DownloadResult.Downloaded(null, null, null, null, null, downloadedSize = exactSize)
        }

        if (fromByte > 0) {
            // The open-ended range asks for everything from fromByte on; without it, a resumed
            // attempt would append the whole body again after the existing bytes.
            request.header("Range", "bytes=$fromByte-")
        }

        val startMark = TimeSource.Monotonic.markNow()
        // The timeout bounds the whole body transfer from this point, not idle time between reads.
        val endMark = startMark.plus(downloadManager.networkDownloadTimeout)
        val call = coroutineContext.httpClient.newCall(request.build())

        return call.await().use { response ->
            try {
                val result = response.toDownloadResult(fileSystem.metadataOrNull(targetFile)?.size)
                if (result !is DownloadResult.Downloaded) return result

                val contentRange = response.header("Content-Range")
                Logger.info("Downloading from ${response.request.url} (offset $fromByte, Content-Range: $contentRange)")

                // The watcher runs in the download manager's scope so that cancelling progress can
                // cancel the HTTP call even while a read is blocked; it is stopped once the body
                // is fully handled.
                val jobToCancel = downloadManager.launch {
                    with(progress) {
                        watchCancellation(call)
                    }
                }

                try {
                response.body?.run {
                    use { body ->
                        body.source().use { responseBody ->
                            fileSystem.appendingSink(targetFile).buffer().use { sink ->
                                var eof = false
                                try {
                                    while (true) {
                                        if (progress.state.value.isCanceled) {
                                            call.cancel()
                                            return DownloadResult.Cancelled
                                        }
                                        if (call.isCanceled()) {
                                            // A call cancelled by something other than the user is
                                            // reported as a retryable failure rather than as a
                                            // cancellation.
                                            return if(progress.state.value.isCanceled) DownloadResult.Cancelled
                                                    else DownloadResult.Failed( "Cancelled")
                                        }
                                        val bytesRead = responseBody.read(sink.buffer, 2048)
                                        // Flushing after every chunk keeps the on-disk size equal
                                        // to the bytes counted, so a later attempt resumes from
                                        // the correct offset.
                                        sink.flush()
                                        if (bytesRead < 0) {
                                            eof = true
                                            break
                                        }
                                        progress.advance(bytesRead)
                                        // Hitting the deadline leaves eof false, which is turned
                                        // into a Timeout failure below; the bytes already written
                                        // stay on disk for the next attempt.
                                        if (endMark.hasPassedNow()) break
                                    }

                                    if (!eof) {
                                        call.cancel()
                                        return DownloadResult.Failed("Timeout")
                                    }
                                } catch (_: InterruptedIOException) {
                                    call.cancel()
                                    return DownloadResult.Failed( "Timeout")
                                } catch (e: Throwable) {
                                    call.cancel()
                                    return DownloadResult.Failed(e.message ?: "Unknown error")
                                }

                                // Once the loop has reached end of stream this writes nothing
                                // further; it only drains and flushes any remaining buffered data.
                                sink.writeAll(responseBody)
                                sink.flush()
                            }
                        }
                    }

                    // The result is rebuilt from the file size after this body was appended, so
                    // its size includes the bytes just written.
                    response.toDownloadResult(fileSystem.metadataOrNull(targetFile)?.size)
                } ?: response.toDownloadResult(0)
                } finally {
                    jobToCancel.cancel()
                }
            } catch (t: Throwable) {
                Logger.info(t, "Error reading ${call.request().url}. ${t.message}")
                DownloadResult.Failed(t.message ?: "Unknown error")
            }
        }
    }
}
