package com.jetbrains.toolbox

/**
 * Cancels the sub-operation, giving the parent lifetime's current title as the reason.
 */
internal class UpdateAllCancelAction(
    private val subLifetime: ActionProgress,
    private val lifetime: ActionProgress
) {

    suspend fun run() {
        subLifetime.cancel(lifetime.state.value.title)
    }
}
