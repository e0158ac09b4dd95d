/*
 * Suspend callable that marks a remote feed item's application type as Installed in the storage
 * manager, passing its launch date when one exists.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.Freshness
import com.jetbrains.toolbox.feed.RemoteFeedItem
import kotlinx.coroutines.CoroutineScope

internal class FeedjetItemFreshness(
    private val manager: ApplicationManagerImpl,
    private val feedItem: RemoteFeedItem
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // The scope argument is unused, and a missing launched entry passes a null date instead of
        // skipping the call.
        manager.storageManager.setToolFreshness(
            feedItem.applicationType,
            feedItem.launched?.date,
            Freshness.Installed
        )
    }
}
