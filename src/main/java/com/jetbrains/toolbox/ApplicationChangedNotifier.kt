/*
 * Suspend callback that tells an ApplicationHandler an application changed, passing the result
 * item, the local entry's localItem and the progress.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.ApplicationManagerModelLocalEntry

class ApplicationChangedNotifier(
    private val result: LocalFeedItem,
    private val local: ApplicationManagerModelLocalEntry,
    private val progress: ActionProgress
) : suspend (ApplicationHandler) -> Unit {
    override suspend fun invoke(listener: ApplicationHandler) {
        listener.onApplicationChanged(result, local.localItem, progress)
    }
}
