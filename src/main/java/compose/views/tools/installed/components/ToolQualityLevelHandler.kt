/*
 * Saves a chosen update quality level into one installed tool's channel settings. The write is
 * launched as a coroutine in the application manager's scope.
 */
package compose.views.tools.installed.components

import com.jetbrains.toolbox.ApplicationManager
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelLocalEntryModel
import com.jetbrains.toolbox.datamodel.ChannelSettings
import com.jetbrains.toolbox.datamodel.ToolUpdateQualityLevel

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ToolQualityLevelHandler(
    private val applicationManager: ApplicationManager,
    private val tool: ApplicationManagerModelLocalEntryModel
) : (ToolUpdateQualityLevel) -> Unit {
    override fun invoke(value: ToolUpdateQualityLevel) {
        val manager = applicationManager as CoroutineScope
        manager.launch {
            // If the tool has no settings, default ChannelSettings are used, so the quality is
            // still saved.
            val settingsTmp = tool.settings ?: ChannelSettings()
            // Only the filter's quality is replaced with value.item. Other filter fields and other
            // channel settings stay as they were, because both levels are copied.
            val filter = settingsTmp.filter.copy(quality = value.item)
            val state = settingsTmp.copy(filter = filter)
            applicationManager.saveChannelSettings(
                applicationType = tool.feedItem.applicationType,
                channelId = tool.channelId,
                channelSettings = state
            )
        }
    }
}
