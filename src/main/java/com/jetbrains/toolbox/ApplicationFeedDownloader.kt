/*
 * Turns a list of feed locations into one result. Each location that is not skipped is loaded with
 * its authorization header, and the feeds it includes are followed depth first. The items,
 * services and patches of every loaded feed are then concatenated in that order. All downloads
 * share one download session, one hidden progress and one FeedDownloadStatus, which decides
 * afterwards whether the failure is logged. updateFeed returns a cold flow, so nothing is fetched
 * until updateFeeds collects it with toList.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.accounts.AccountManager
import com.jetbrains.toolbox.feed.FeedLocation
import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.manager.DownloadManager
import com.jetbrains.toolbox.manager.StorageManager
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.withContext
import name.kropp.kotlinx.gettext.I18n
import org.tinylog.kotlin.Logger

/**
 * Downloads the feeds at the given locations and the feeds they include, each with the token its
 * authenticator asks for, and joins their items, services and patches.
 */
class ApplicationFeedDownloader(
  internal val accountManager: AccountManager,
  private val settingsManager: SettingsManager,
  private val downloadManager: DownloadManager,
  private val progressManager: ProgressManager,
  internal val applicationFeedJSONLoader: ApplicationFeedJSONLoader,
  internal val storageManager: StorageManager,
  private val i18n: I18n,
) {
  /**
   * Returned by LoadFeedBlock together with the parsed feed; only YES makes updateFeed go on into
   * the feed's includedFeeds.
   */
  enum class ProcessIncludes { YES, NO }

  suspend fun updateFeeds(locations: List<FeedLocation>): ApplicationFeedDownloaderResult {
    val status = FeedDownloadStatus()
    val session = downloadManager.createSession()
    val now = System.currentTimeMillis()
    // The progress is hidden and not cancellable (false), and withContext(session) puts the shared
    // session into the coroutine context of every download below.
    val feeds = progressManager.createProgress(trl("Checking for updates…"), ActionProgress.ProgressType.HIDDEN, false).use { progress ->
      withContext(session) {
        // A location marked shouldSkipUpdateWhenUnauthorized is dropped while now is before the
        // stored nextUpdateAfter. A location whose header can't be had yields no feeds instead of
        // failing the others.
        locations
          .filterNot { it.shouldSkipUpdateWhenUnauthorized && now < storageManager.storage.value.nextUpdateAfter }
          .flatMap { updateFeed(it, authorizationHeader(it) ?: return@flatMap emptyList(), progress, session, status).toList() }
      }
    }
    // Logged only when nothing at all was downloaded and the status does not ask for silence;
    // partial failures pass without a warning here.
    if (!status.successful && !status.suppressError) Logger.warn("No feed could be downloaded from $locations")
    // The lists keep location order, with each parent before its includes. poUrls come from the
    // first feed in that order with a non-empty map, so a later feed never overrides it.
    return ApplicationFeedDownloaderResult(
      feeds.flatMap { it.feed.feedItems },
      feeds.flatMap { it.feed.services },
      feeds.flatMap { it.feed.patches },
      feeds.firstNotNullOfOrNull { it.feed.poUrls.ifEmpty { null } } ?: emptyMap()
    )
  }

  /**
   * The header for [location]: "" for a feed without an authenticator, null when its token can't be had.
   */
  private suspend fun authorizationHeader(location: FeedLocation): String? {
    // The empty string marks that no token is needed and stays distinct from null, which means the
    // location must be skipped.
    val authenticator = location.authenticator ?: return ""
    // When the token block yields null, the default failure message is logged and null is
    // returned.
    return AuthenticationTokenBlock(authenticator, this)() ?: null.also { Logger.warn(DefaultTokenFailureMessage()) }
  }

  /**
   * The feed at [location], then the feeds it includes, depth first.
   */
  internal fun updateFeed(
    location: FeedLocation,
    authorizationHeader: String?,
    progress: ActionProgress,
    session: DownloadSession,
    status: FeedDownloadStatus,
  ): Flow<ParsedFeed> = flow {
    // An empty header is passed on as no header at all; the raw value is kept for the includes
    // below.
    val header = authorizationHeader?.ifEmpty { null }
    // A null result from LoadFeedBlock ends this flow with nothing emitted, so the feed's includes
    // are not followed either.
    val (parsed, includes) = coroutineScope { LoadFeedBlock(location, session, status, header, this@ApplicationFeedDownloader)(this) } ?: return@flow
    emit(parsed)
    if (includes == ProcessIncludes.YES) {
      for (included in parsed.feed.includedFeeds) {
        // An include without its own authenticator inherits the parent's header, possibly the
        // empty string. One with its own authenticator asks for a fresh token and is skipped when
        // none comes.
        val includedHeader = if (included.authenticator == null) authorizationHeader else authorizationHeader(included) ?: continue
        // Everything an include yields is emitted before the next include starts, which gives the
        // depth-first order.
        emitAll(UpdateFeedLocation(this@ApplicationFeedDownloader, includedHeader, progress, session, status)(included))
      }
    }
  }
}
