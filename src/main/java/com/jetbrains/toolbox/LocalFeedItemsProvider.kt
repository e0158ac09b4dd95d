/*
 * Derives provisional local entries for channels still installing, from the current values of both
 * state flows.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.feed.RemoteFeedItem
import com.jetbrains.toolbox.feed.logic.toJson
import kotlinx.coroutines.flow.StateFlow

interface LocalFeedItemsProvider {
    val localItems: StateFlow<List<LocalFeedItem>>
    val installingItems: StateFlow<Map<LocalChannel, RemoteFeedItem>>

    /**
     * Drops any installing channel whose directory already has a local item, so a channel is never
     * listed twice; each remaining channel gets a build-named child of its channel directory as
     * its path.
     */
    fun getLocalInstallingItems(): List<LocalFeedItem> =
        installingItems.value
            .filter { installingItem ->
                localItems.value.none { it.channel.channelDirectory == installingItem.key.channelDirectory }
            }
            .map { (installingChannel, feedItem) ->
                val installDirectory = installingChannel.channelDirectory.div(feedItem.build.toString()).absolutePath
                LocalFeedItem.localApplication(feedItem.toJson(), installDirectory, installDirectory, installingChannel)
            }
            .toList()
}
