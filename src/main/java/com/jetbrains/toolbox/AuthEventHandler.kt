/*
 * Reacts to a login or logout event by forcing a feed refresh, then re-running the refresh hook
 * for each channel's active local application. The list refresh and each per-application refresh
 * have their own try blocks, so one failure is logged without stopping the rest.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.accounts.AuthEvent
import com.jetbrains.toolbox.i18n.trl

import kotlinx.coroutines.flow.update

import org.tinylog.kotlin.Logger

internal class AuthEventHandler(private val manager: ApplicationManagerImpl) {
    suspend fun onAuthEvent(authEvent: AuthEvent) {
        Logger.debug("Refreshing application list on login/logout")
        try {
            // Zeroing lastFeedUpdateTime marks the feed as never fetched; this happens only when
            // the active account setting is non-empty.
            if (manager.settingsManager.settings.value.jba.active.isNotEmpty()) {
                manager.storageManager.storage.update {
                    it.copy(lastFeedUpdateTime = 0L)
                }
            }
            manager.scheduleApplicationsListRefresh(ModelUpdateReason.LOGGED_IN)
        } catch (e: ResultException) {
            Logger.error(e)
        }
        // Items are grouped by channel, and the history picks one active item per channel, so each
        // channel is refreshed once.
        val applications =
            manager.locals.localItems.value.groupBy { item -> item.channel }.map { (channel, items) ->
                manager.historyHolder.getHistory(channel).getActiveItem(items)
            }
        for (localApplication in applications) {
            Logger.debug("Refreshing ${localApplication.feedItem.name} on login/logout")
            try {
                manager.progressManager.createProgress(
                    trl("Updating configuration"),
                    ActionProgress.ProgressType.INDETERMINATE,
                    true
                ).use { progress ->
                    manager.pending.subscribe(localApplication, progress)
                    // The progress is closed by use when this call returns or throws.
                    manager.notifyApplication {
                        onApplicationRefresh(localApplication, progress)
                    }
                }
            } catch (th: Throwable) {
                Logger.error(th)
            }
        }
    }
}
