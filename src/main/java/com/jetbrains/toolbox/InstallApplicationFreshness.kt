/*
 * Suspend callable that records a remote entry's tool as Installed in the storage manager, taking
 * the application type and optional launch date from its root item.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.ApplicationManagerModelRemoteEntry
import com.jetbrains.toolbox.datamodel.Freshness
import kotlinx.coroutines.CoroutineScope

internal class InstallApplicationFreshness(private val remote: ApplicationManagerModelRemoteEntry, private val manager: ApplicationManagerImpl) :
    suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        // Only the root item is consulted, and the coroutine scope argument is ignored.
        val feedItem = remote.rootItem
        manager.storageManager.setToolFreshness(
            feedItem.applicationType,
            feedItem.launched?.date,
            Freshness.Installed
        )
    }

}
