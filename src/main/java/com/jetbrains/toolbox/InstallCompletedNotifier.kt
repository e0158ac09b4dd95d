/*
 * Suspend callback telling an ApplicationHandler that an item finished installing, along with that
 * action's progress.
 */
package com.jetbrains.toolbox

class InstallCompletedNotifier(
    private val installedItem: LocalFeedItem,
    private val progress: ActionProgress
) : suspend (ApplicationHandler) -> Unit {
    override suspend fun invoke(listener: ApplicationHandler) {
        listener.onApplicationInstalled(installedItem, progress)
    }
}
