/*
 * Downloads one feed location over HTTP and parses it, returning the parsed feed paired with
 * ProcessIncludes.YES, or null on any failure. The request carries the build user agent and the
 * optional authorization header. Network errors are logged and mapped to null, while cancellation
 * is rethrown. Non-success responses are logged, and a 403 on a location flagged to skip
 * unauthorized updates pushes the stored nextUpdateAfter one day ahead. Only a parsed body marks
 * the shared status successful.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.feed.FeedLocation
import java.io.IOException
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.time.Instant
import java.time.temporal.ChronoUnit
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.update
import okhttp3.Request
import org.tinylog.kotlin.Logger

internal class LoadFeedBlock(
  private val feedLocation: FeedLocation,
  private val session: DownloadSession,
  private val status: FeedDownloadStatus,
  private val authorizationHeader: String?,
  private val downloader: ApplicationFeedDownloader,
) {

  suspend operator fun invoke(scope: CoroutineScope): Pair<ParsedFeed, ApplicationFeedDownloader.ProcessIncludes>? {
    val request = Request.Builder()
      .url(feedLocation.url)
      .header("User-Agent", Build.userAgent)
      .apply {
        // With no header given, the request goes out without credentials.
        authorizationHeader?.let { header("Authorization", it) }
      }
      .build()
    val result = try {
      session.httpClient.newCall(request).await()
    }
    catch (e: IOException) {
      val message = when (e) {
        is ConnectException -> "Connection to ${request.url} failed: ${e.message}"
        is UnknownHostException -> "Host ${request.url} not found: ${e.message}"
        is SocketTimeoutException -> "Connection to ${request.url} timed out: ${e.message}"
        else -> e.message ?: "Unknown IO error $scope"
      }
      Logger.warn("Unable to download feed from ${feedLocation.url}: $message")
      // A proxy authentication failure, recognised only by this exact exception message, sets
      // suppressError on the shared status.
      if (e.message == "Failed to authenticate with proxy") status.suppressError = true
      return null
    }
    catch (e: CancellationException) {
      // Rethrown so coroutine cancellation propagates instead of being swallowed as a failed
      // download by the Throwable branch below.
      throw e
    }
    catch (e: Throwable) {
      // Any other failure is swallowed and treated as "no feed" without logging.
      return null
    }
    // use closes the response on every path, including parse failures.
    return result.use { response ->
      if (response.isSuccessful) {
        try {
          // A missing body makes this branch yield null without touching the status.
          response.body?.byteStream()?.use {
            val parsedApplicationFeedJSON = downloader.applicationFeedJSONLoader.parse(feedLocation.url, it)
            status.successful = true
            ParsedFeed(feedLocation.url, parsedApplicationFeedJSON) to ApplicationFeedDownloader.ProcessIncludes.YES
          }
        }
        catch (t: Throwable) {
          Logger.warn(t, "Unable to parse feed from '${feedLocation.url}': ${t.message}")
          null
        }
      }
      else {
        if (response.code == 403 && feedLocation.shouldSkipUpdateWhenUnauthorized) {
          // Postpone the next update of this feed by one day.
          downloader.storageManager.storage.update {
            it.copy(
              nextUpdateAfter = Instant.now().plus(1, ChronoUnit.DAYS).toEpochMilli()
            )
          }
        }
        Logger.warn("Unable to download feed from ${feedLocation.url}: ${response.message}")
        null
      }
    }
  }
}
