/*
 * Feeds each application model emitted by the holder into the project, notification and disk-usage
 * components. For each model, local entries go to the project manager, and the update count is
 * read from the application manager rather than the model. Disk size and IDE leftover size are
 * then recomputed in turn, each coroutineScope finishing before the next begins.
 */
package com.jetbrains.toolbox.interop.cef

import com.jetbrains.toolbox.ApplicationDiskUsageImpl
import com.jetbrains.toolbox.ApplicationManagerImpl
import com.jetbrains.toolbox.Notifications
import com.jetbrains.toolbox.OSIntegrationManagerImpl
import com.jetbrains.toolbox.datamodel.ModelHolder
import com.jetbrains.toolbox.projects.ProjectManagerImpl

import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.collectLatest

suspend fun observeApplicationModels(
    modelHolder: ModelHolder,
    projectManager: ProjectManagerImpl,
    notifications: Notifications,
    applicationManager: ApplicationManagerImpl,
    diskUsage: ApplicationDiskUsageImpl,
    osIntegrationManager: OSIntegrationManagerImpl
) {
    // collectLatest cancels an unfinished pass when a newer model arrives, so slow size
    // recalculations for stale models are abandoned; this call suspends for as long as the flow
    // keeps running.
    modelHolder.model.collectLatest { applicationModel ->
        projectManager.setLocalDominatingItems(applicationModel.localEntries)
        notifications.setUpdatesCount(applicationManager.updatesCount)
        coroutineScope {
            diskUsage.recalculateSize(applicationModel.localEntries)
        }
        coroutineScope {
            diskUsage.updateIDELeftoverSize(applicationModel, osIntegrationManager)
        }
    }
}
