/*
 * Checks whether a feed item is supported, and installs it suspendingly.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.feed.RemoteFeedItem

interface RemoteFeedItemInstallHandler {
    fun isSupportedFeedjetItem(item: RemoteFeedItem): Boolean

    suspend fun installFeedjetItem(item: RemoteFeedItem)
}
