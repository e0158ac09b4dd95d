/*
 * Describes an installed tool for display, with optional entries for moving to another build.
 * UpdateItem.from builds such an entry from a ToolBuild by copying its display name and notes and
 * combining the tool type, version name and build id into a DistributionId.
 */
package com.jetbrains.toolbox.viewmodel.tools

import com.jetbrains.toolbox.ActionProgress
import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.datamodel.ToolOpenItem
import com.jetbrains.toolbox.feed.ApplicationType
import com.jetbrains.toolbox.feed.DataUrl
import com.jetbrains.toolbox.feed.WhatsNew
import com.jetbrains.toolbox.model.ToolBuild
import com.jetbrains.toolbox.viewmodel.ChannelId
import com.jetbrains.toolbox.viewmodel.DistributionId

/**
 * Update and downgrade entries can each be null, and openItems defaults to null rather than an
 * empty list.
 */
data class InstalledToolViewState(
  val toolId: ApplicationType,
  val channelId: ChannelId,
  val name: String,
  val version: String,
  val build: BuildNumber,
  val vendor: String?,
  val icon: DataUrl?,
  val whatsNew: WhatsNew?,
  val releasedDate: String,
  val downgradeItem: UpdateItem?,
  val updateItem: UpdateItem?,
  val progress: ActionProgress?,
  val openItems: List<ToolOpenItem>? = null
) {
    /**
     * Every field is private, so other code can reach them only through the generated equality,
     * hashing and toString.
     */
    data class WhatsNewInToolViewState(
        private val toolId: ApplicationType,
        private val channelId: ChannelId,
        private val version: String,
        private val build: BuildNumber,
        private val update: UpdateItem?
    )

    data class UpdateItem(val displayName: String, val whatsNew: WhatsNew?, val distributionId: DistributionId) {
        companion object {
            fun from(toolBuild: ToolBuild): UpdateItem {
                // The DistributionId gets its parts from three places: the tool, the version and
                // the build.
                return UpdateItem(toolBuild.displayName, toolBuild.build.whatsNew, DistributionId(toolBuild.tool.applicationType, toolBuild.version.name, toolBuild.build.id))
            }
        }
    }
}
