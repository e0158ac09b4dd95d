package com.jetbrains.toolbox

/**
 * Cancels the sub-operation, passing the parent progress's current title as the cancel reason.
 */
internal class PurgeOldVersionsCancel(private val subLifetime: ActionProgress, private val progress: ActionProgress) {

    suspend fun run() {
        // The title is read at cancel time, not at construction.
        subLifetime.cancel(progress.state.value.title)
    }
}
