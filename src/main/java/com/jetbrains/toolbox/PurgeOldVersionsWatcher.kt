package com.jetbrains.toolbox

/**
 * Links cancellation of the parent progress to its sub-operation.
 */
internal class PurgeOldVersionsWatcher(
    private val progress: ActionProgress,
    private val subLifetime: ActionProgress
) {

    suspend fun run() {
        // Registers a callback; the sub-operation is cancelled only when the parent progress is
        // cancelled.
        progress.onCanceled { PurgeOldVersionsCancel(subLifetime, progress).run() }
    }
}
