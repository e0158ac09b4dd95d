package com.jetbrains.toolbox

/**
 * Tells a handler that the actual item changed back to its previous one.
 */
internal class RollbackApplicationNotifier(
    private val prevActual: LocalFeedItem,
    private val actualItem: LocalFeedItem,
    private val lifetime: ActionProgress
) {

    suspend operator fun invoke(handler: ApplicationHandler) {
        // The previous item is passed first and the new actual item second, with the operation's
        // lifetime.
        handler.onApplicationChanged(prevActual, actualItem, lifetime)
    }

}
