package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.HistoryAction
import com.jetbrains.toolbox.feed.RemoteFeedItem
import java.time.Instant

/**
 * History of feed item actions, used to pick the active item and the instant rollback candidate.
 */
interface ApplicationHistory {

    /**
     * Records event for a feed item
     */
    fun addHistoryEntry(item: LocalFeedItem, action: HistoryAction, now: Instant = Instant.now())

    /**
     * Resolves item currently active
     */
    fun getActiveItem(items: List<LocalFeedItem>): LocalFeedItem

    /**
     * Resolves item for instant rollback
     */
    fun getInstantRollbackItem(items: List<LocalFeedItem>): LocalFeedItem?

    /**
     * Resolves item for uninstall if no local versions found
     */
    val rollbackItem: RemoteFeedItem?
}
