/*
 * When the active account setting changes, marks the feed as stale and schedules an application
 * list refresh.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.SelfSettings

import kotlinx.coroutines.flow.update

internal class SelfSettingsChangeHandler(private val manager: ApplicationManagerImpl) {
    suspend fun onSettingsChanged(oldSettings: SelfSettings, newSettings: SelfSettings) {
        // Any difference triggers this, whether a login, a logout or a switch between accounts.
        if (oldSettings.jba.active != newSettings.jba.active)  {
            manager.storageManager.storage.update {
                it.copy(lastFeedUpdateTime = 0L)
            }
            manager.scheduleApplicationsListRefresh(ModelUpdateReason.LOGGED_IN)
        }
    }
}
