package com.jetbrains.toolbox

/**
 * Propagates cancellation of an update-all lifetime to its sub-operation.
 */
internal class UpdateAllWatcher(private val lifetime: ActionProgress, private val subLifetime: ActionProgress) {

    suspend fun run() {
        lifetime.onCanceled { UpdateAllCancelAction(subLifetime, lifetime).run() }
    }
}
