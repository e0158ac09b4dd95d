/*
 * Suspend callback that reports a change to an ApplicationHandler; unlike
 * ApplicationChangedNotifier, it receives the current item directly rather than reading it from an
 * entry.
 */
package com.jetbrains.toolbox

class DowngradeChangedNotifier(
    private val installResult: LocalFeedItem,
    private val actualItem: LocalFeedItem,
    private val progress: ActionProgress
) : suspend (ApplicationHandler) -> Unit {
    override suspend fun invoke(listener: ApplicationHandler) {
        listener.onApplicationChanged(installResult, actualItem, progress)
    }
}
