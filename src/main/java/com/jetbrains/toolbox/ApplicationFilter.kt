/*
 * Subclasses decide by application type alone. The list helpers take that type from patch, remote
 * and local items and keep the matching items in their original order.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.feed.ApplicationType
import com.jetbrains.toolbox.feed.RemoteFeedItem
import com.jetbrains.toolbox.feed.RemotePatchItem

/**
 * Filter to exclude or include some specific types of applications from the list
 */
abstract class ApplicationFilter {

    abstract fun accept(applicationType: ApplicationType): Boolean

    fun filterPatches(list: List<RemotePatchItem>) = list.filter { accept(it) }

    fun filterFeeds(list: List<RemoteFeedItem>) = list.filter { accept(it) }

    fun filterLocalItems(list: List<LocalFeedItem>) = list.filter { accept(it) }

    /**
     * A local item is judged by the type of the feed item it wraps.
     */
    private fun accept(item: LocalFeedItem) = accept(item.feedItem.applicationType)

    private fun accept(item: RemotePatchItem) = accept(item.applicationType)

    private fun accept(item: RemoteFeedItem) = accept(item.applicationType)
}
