package com.jetbrains.toolbox.datamodel

import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.feed.ApplicationMajorVersion
import com.jetbrains.toolbox.feed.ApplicationQuality
import com.jetbrains.toolbox.feed.ApplicationType
import com.jetbrains.toolbox.feed.logic.DefaultApplicationQuality
import com.jetbrains.toolbox.feed.logic.orMax
import com.jetbrains.toolbox.model.ToolBuild
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Which builds of a tool count as updates: no worse than [quality], of major [version] only when
 * set, and none of the [skipped] builds.
 */
@Serializable
data class UpdateFilter(
    @SerialName("application_id")
    val applicationId: ApplicationType? = null,
    val quality: ApplicationQuality = DefaultApplicationQuality,
    val version: ApplicationMajorVersion? = null,
    val skipped: List<BuildNumber> = emptyList(),
) {
    /**
     * True when [build] passes: its quality order is at most the filter's (lower is better), its
     * major version is the chosen one if one is chosen, and it is not skipped.
     */
    fun test(build: ToolBuild): Boolean =
        build.version.quality.order <= quality.order &&
            (version == null || version.order == build.version.majorVersion.orMax().order) &&
            build.build.id !in skipped
}
