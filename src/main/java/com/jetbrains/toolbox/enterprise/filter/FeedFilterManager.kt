/*
 * Declares a suspending step that returns a filtered copy of downloaded application feeds.
 */
package com.jetbrains.toolbox.enterprise.filter

import com.jetbrains.toolbox.ApplicationFeedDownloaderResult

interface FeedFilterManager {
  suspend fun filter(updateFeeds: ApplicationFeedDownloaderResult): ApplicationFeedDownloaderResult
}
