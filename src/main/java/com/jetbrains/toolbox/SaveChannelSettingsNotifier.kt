package com.jetbrains.toolbox

/**
 * Asks the handler to refresh the item after its channel settings were saved.
 */
internal class SaveChannelSettingsNotifier(private val localItem: LocalFeedItem) {

    suspend operator fun invoke(handler: ApplicationHandler) {
        handler.onApplicationRefresh(localItem)
    }

}
