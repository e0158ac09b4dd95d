/*
 * Collects IntelliJ-platform configuration directory paths for each application type from the
 * remote feed and from local items. Both public queries put remote entries and local items into
 * one list, group it by application type and turn each group into a set of paths. The paths are
 * either each item's default config directory or old config paths that the OS integration manager
 * derives from directory patterns. mergeWith then unions such per-type maps into one mutable map.
 */
package com.jetbrains.toolbox.projects.local.helper

import com.jetbrains.toolbox.LocalFeedItem
import com.jetbrains.toolbox.OSIntegrationManager
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelRemoteEntry
import com.jetbrains.toolbox.feed.ApplicationType
import com.jetbrains.toolbox.feed.RemoteFeedItem
import com.jetbrains.toolbox.feed.logic.getDefaultConfigDirectory

object IntellijConfigProvider {

    /**
     * This is a member extension, so callers need the object in scope. Types missing from the
     * receiver get a new empty set, and duplicate paths collapse because the values are sets.
     */
    fun MutableMap<ApplicationType, MutableSet<String>>.mergeWith(
        other: Map<ApplicationType, Set<String>>
    ) {
        for ((type, dirs) in other) {
            val set = getOrPut(type) { mutableSetOf() }
            set += dirs
        }
    }

    fun getDefaultConfigDirs(
        localItems: List<LocalFeedItem>,
        remoteFeed: List<ApplicationManagerModelRemoteEntry>
    ): Map<ApplicationType, Set<String>> {
        // A type whose items all lack platform data or a default directory still maps to an empty
        // set, because grouping happens before filtering.
        return getAppsConfigDirs(localItems, remoteFeed) { _, items ->
            items.mapNotNull { it.getDefaultConfigDir() }.toSet()
        }
    }

    fun getGuessedConfigDirs(
        localItems: List<LocalFeedItem>,
        remoteFeed: List<ApplicationManagerModelRemoteEntry>,
        osIntegrationManager: OSIntegrationManager
    ): Map<ApplicationType, Set<String>> {
        return getAppsConfigDirs(localItems, remoteFeed) { _, items ->
            items.getOldConfigDirs(osIntegrationManager).toSet()
        }
    }

    // Groups remote and local feed items by application type and maps each group through func
    private fun getAppsConfigDirs(
        localItems: List<LocalFeedItem>,
        remoteFeed: List<ApplicationManagerModelRemoteEntry>,
        func: (ApplicationType, List<RemoteFeedItem>) -> Set<String>
    ): Map<ApplicationType, Set<String>> = buildList {
        // Remote items are added before local ones, and groupBy keeps that order within each
        // group.
        addAll(remoteFeed.asSequence().flatMap { it.remoteItems })
        addAll(localItems.map { it.feedItem })
    }.groupBy { it.applicationType }.mapValues { (type, items) -> func(type, items) }

    private fun RemoteFeedItem.getDefaultConfigDir(): String? {
        val intellijData = intelliJPlatform ?: return null
        val platformConfigDir = intellijData.getDefaultConfigDirectory()
        if (platformConfigDir != null) {
            return platformConfigDir.absolutePath
        }

        return null
    }

    private fun List<RemoteFeedItem>.getOldConfigDirs(osIntegrationManager: OSIntegrationManager): Set<String> {
        // Items without intelliJPlatform are skipped. Every config entry of the rest yields paths,
        // which toSet deduplicates across items.
        return mapNotNull { it.intelliJPlatform }.flatMap { intellijData ->
            intellijData.config.flatMap { configuration ->
                osIntegrationManager.getOldConfigPaths(intellijData.directoryPatterns, configuration)
            }
        }.toSet()
    }
}
