/*
 * Suspend callback telling an ApplicationHandler that the local item is about to be uninstalled.
 */
package com.jetbrains.toolbox

class UninstallStartNotifier(
    private val local: LocalFeedItem
) : suspend (ApplicationHandler) -> Unit {
    override suspend fun invoke(listener: ApplicationHandler) {
        listener.onApplicationBeforeUninstall(local)
    }
}
