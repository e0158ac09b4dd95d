/*
 * Suspend callback telling an ApplicationHandler that the given local item has been uninstalled.
 */
package com.jetbrains.toolbox

class UninstallCompletedNotifier(
    private val local: LocalFeedItem
) : suspend (ApplicationHandler) -> Unit {
    override suspend fun invoke(listener: ApplicationHandler) {
        listener.onApplicationUninstalled(local)
    }
}
