/*
 * Updates one local application through the manager, then refreshes the local feed and closes the
 * progress even if the update throws.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.ApplicationManagerModelLocalEntry

internal class UpdateInstalledApplicationLambda(
    private val local: ApplicationManagerModelLocalEntry,
    private val manager: ApplicationManagerImpl,
    private val update: InstallItem,
    private val subLifetime: ActionProgress
) {
    suspend operator fun invoke() {
        try {
            // Detected entries update by their root item's build; other entries are passed whole
            // to doUpdateApplication.
            if (local.isDetected) manager.doUpdateLocalApplication(update, subLifetime, local.rootItem.build, true)
            else manager.doUpdateApplication(local, update, subLifetime, false, true)
        } finally {
            manager.locals.updateLocalFeed()
            subLifetime.close()
        }
    }
}
