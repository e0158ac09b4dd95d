/*
 * A coroutine scope that installs feedjets from remote feed items and can be cancelled.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.feed.RemoteFeedItem
import kotlinx.coroutines.CoroutineScope

interface FeedjetManager : CoroutineScope {
    suspend fun installFeedjet(feedItem: RemoteFeedItem)

    fun cancel()
}
