/*
 * Registers a handler for self-settings changes that passes each old and new pair to the project,
 * OS integration, statistics and local feed handlers, then reacts to specific differences. A
 * changed install directory, ordering or shell-script flag schedules a list refresh, and a moved
 * install directory also updates OS links. Changes to automatic updates or to a single-version
 * history are applied to the application manager.
 */
package com.jetbrains.toolbox.interop.cef

import com.jetbrains.toolbox.ApplicationManagerImpl
import com.jetbrains.toolbox.LocalApplications
import com.jetbrains.toolbox.LocalApplicationsFeed
import com.jetbrains.toolbox.ModelUpdateReason
import com.jetbrains.toolbox.OSIntegrationManagerImpl
import com.jetbrains.toolbox.SettingsManagerImpl
import com.jetbrains.toolbox.StatisticsManagerImpl
import com.jetbrains.toolbox.getApplicationInstallDirectory
import com.jetbrains.toolbox.projects.ProjectManagerImpl
import com.jetbrains.toolbox.util.onChange

suspend fun watchSelfSettings(
    selfSettingsManager: SettingsManagerImpl,
    projectManager: ProjectManagerImpl,
    osIntegrationManager: OSIntegrationManagerImpl,
    statisticsManager: StatisticsManagerImpl,
    localFeed: LocalApplicationsFeed,
    locals: LocalApplications,
    applicationManager: ApplicationManagerImpl
) {
  selfSettingsManager.settings.onChange { old, new ->
    projectManager.onSettingsChange(old, new)
    osIntegrationManager.onSettingsChange(selfSettingsManager)
    // The arguments go in as new then old, the reverse of the order the project manager receives.
    statisticsManager.onSettingsChange(new, old)
    localFeed.onSettingsChange(selfSettingsManager, locals)

    if (old.getApplicationInstallDirectory() != new.getApplicationInstallDirectory() ||
        old.ordering != new.ordering || old.shellScripts.enabled != new.shellScripts.enabled) {
      applicationManager.scheduleApplicationsListRefresh(ModelUpdateReason.SETTINGS_CHANGED)
    }
    // Moved tools get their OS links (the .desktop entries) pointed at the new location.
    if (old.getApplicationInstallDirectory() != new.getApplicationInstallDirectory()) applicationManager.bulkUpdateOSLinks()

    if (old.tools.updateAllAutomatically != new.tools.updateAllAutomatically) {
      applicationManager.setAutoUpdateAllTools(new.tools.updateAllAutomatically)
    }

    // Switching to keeping a single version purges the older ones
    if (new.channelHistory != old.channelHistory && new.channelHistory == 1) {
      applicationManager.purgeOldVersions(true)
    }
  }
}
