/*
 * Binds the authorization header, progress, session and status of one update pass, so each feed
 * location is updated with a single argument; the downloader's updateFeed does the work.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.feed.FeedLocation
import kotlinx.coroutines.flow.Flow

internal class UpdateFeedLocation(
  private val downloader: ApplicationFeedDownloader,
  private val authorizationHeader: String?,
  private val progress: ActionProgress,
  private val session: DownloadSession,
  private val status: FeedDownloadStatus,
) {
  suspend operator fun invoke(location: FeedLocation): Flow<ParsedFeed> {
    return downloader.updateFeed(location, authorizationHeader, progress, session, status)
  }
}
