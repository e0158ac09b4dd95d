/*
 * Stateless history for detected applications: entries are discarded, no rollback is offered, and
 * the first item read from disk counts as active.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.HistoryAction
import com.jetbrains.toolbox.feed.RemoteFeedItem
import java.time.Instant

object DetectedApplicationHistory : ApplicationHistory {

    override fun addHistoryEntry(item: LocalFeedItem, action: HistoryAction, timestamp: Instant) {
        // no-op for detected applications
    }

    override fun getActiveItem(feedItemsFromDisk: List<LocalFeedItem>): LocalFeedItem {
        // first() throws NoSuchElementException when the list is empty.
        return feedItemsFromDisk.first()
    }

    override val rollbackItem: RemoteFeedItem?
        get() = null

    override fun getInstantRollbackItem(feedItemsFromDisk: List<LocalFeedItem>): LocalFeedItem? {
        return null
    }
}
