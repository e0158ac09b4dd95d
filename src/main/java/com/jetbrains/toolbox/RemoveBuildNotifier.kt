package com.jetbrains.toolbox

/**
 * Tells an application handler that the given item was removed.
 */
internal class RemoveBuildNotifier(private val item: LocalFeedItem) {

    suspend operator fun invoke(handler: ApplicationHandler) {
        handler.onApplicationRemoved(item)
    }

}
