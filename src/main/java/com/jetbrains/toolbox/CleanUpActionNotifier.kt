package com.jetbrains.toolbox

/**
 * Reports the cleaned-up item to the handler as removed.
 */
internal class CleanUpActionNotifier(private val item: LocalFeedItem) {

    suspend operator fun invoke(handler: ApplicationHandler){
        handler.onApplicationRemoved(item)
    }

}
