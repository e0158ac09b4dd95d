/*
 * Holds local, auto and manual entry lists beside remote entries, and resolves which local entry
 * belongs to a remote one.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.ApplicationManagerModelLocalEntryModel
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelRemoteEntryModel

data class ModelJson(
    val local: List<ApplicationManagerModelLocalEntryModel> = emptyList(),
    val auto: List<ApplicationManagerModelLocalEntryModel> = emptyList(),
    val manual: List<ApplicationManagerModelLocalEntryModel> = emptyList(),
    val remote: List<ApplicationManagerModelRemoteEntryModel> = emptyList(),
) {
    /**
     * Searches only when the remote entry lists the build as installed, filtering local, then
     * auto, then manual with filterByBuild and stopping at the first non-empty result; build
     * defaults to the feed item's build.
     */
    fun matchLocalEntry(
        remoteEntry: ApplicationManagerModelRemoteEntryModel,
        build: BuildNumber = remoteEntry.feedItem.build
    ): ApplicationManagerModelLocalEntryModel? {
        val installedInstances = if (remoteEntry.installedBuilds.contains(build)) {
            local.filterByBuild(build, remoteEntry.feedItem.applicationType)
                .ifEmpty { auto.filterByBuild(build, remoteEntry.feedItem.applicationType) }
                .ifEmpty { manual.filterByBuild(build, remoteEntry.feedItem.applicationType) }
        } else {
            emptyList()
        }

        if (installedInstances.isEmpty()) return null
        // Prefers an instance with progress set, otherwise the last one.
        return installedInstances.firstOrNull { it.progress != null } ?: installedInstances.last()
    }
}
