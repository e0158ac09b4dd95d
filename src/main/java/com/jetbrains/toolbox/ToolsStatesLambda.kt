/*
 * Fills a per-tool FUS record from the tool's feed item, channel settings, local entry, release
 * quality and tool settings.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.ApplicationManagerModelLocalEntry
import com.jetbrains.toolbox.datamodel.ChannelSettings
import com.jetbrains.toolbox.datamodel.ToolSettingsModel
import com.jetbrains.toolbox.feed.ApplicationQuality
import com.jetbrains.toolbox.feed.RemoteFeedItem
import com.jetbrains.toolbox.fus.FusFieldDescriptions

class ToolsStatesLambda(
    private val rootItem: RemoteFeedItem,
    private val settings: ChannelSettings,
    private val customDir: String,
    private val customName: String,
    private val local: ApplicationManagerModelLocalEntry,
    private val quality: ApplicationQuality,
    private val settingsModel: ToolSettingsModel
) : (FusFieldDescriptions.Tool) -> Unit {
    override fun invoke(tool: FusFieldDescriptions.Tool) {
        tool.product = rootItem.applicationType
        tool.build = rootItem.build

        // stayOn holds the pinned version name, and stayOnEnabled is true exactly when a version
        // filter is set.
        tool.stayOn = settings.filter.version?.name
        tool.stayOnEnabled = settings.filter.version != null
        tool.autoupdateEnabled = settings.installAutomatically
        tool.customDirectory = customDir
        tool.customName = customName
        tool.manuallyInstalled = local.isDetected
        // Quality is reported only for tools that are not marked as detected, so manually
        // installed ones leave it unset.
        if (!local.isDetected) {
            tool.quality = quality.name.lowercase()
        }
        // Heap size is written only when IntelliJ settings exist and carry an xmx value; otherwise
        // the field stays untouched.
        settingsModel.intellij?.let {
            val param = it.xmx
            if (param != null)
                tool.heapSize = param
        }
    }
}
