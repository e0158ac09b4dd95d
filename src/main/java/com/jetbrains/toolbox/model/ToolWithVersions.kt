/*
 * Pairs a tool with its versions, picking the stable one lazily on first access.
 */
package com.jetbrains.toolbox.model

import kotlinx.serialization.Serializable

@Serializable
data class ToolWithVersions(val tool: Tool, val versions: List<VersionWithBuilds>) {
    // Highest-ordered version among those sharing the lowest quality order
    val stableVersionWithBuilds: VersionWithBuilds by lazy {
        // Throws NoSuchElementException when versions is empty.
        val stableQualityOrder = versions.minOf { it.version.quality.order }
        val versionOrderInStableQuality = versions.filter { it.version.quality.order == stableQualityOrder }
            .maxByOrNull { it.version.order }
        // Cannot be null: the entry holding the minimum quality order always passes the filter.
        versionOrderInStableQuality!!
    }
}
