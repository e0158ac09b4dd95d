/*
 * Suspend callback asking an ApplicationHandler to refresh one local item with its action
 * progress.
 */
package com.jetbrains.toolbox

class BulkUpdateOsLinksHandler(
    private val localItem: LocalFeedItem, private val itemLock: ActionProgress
) : suspend (ApplicationHandler) -> Unit {
    override suspend fun invoke(listener: ApplicationHandler) {
        listener.onApplicationRefresh(localItem, itemLock)
    }
}
