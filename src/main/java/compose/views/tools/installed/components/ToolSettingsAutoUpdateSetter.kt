/*
 * Saves a tool's channel settings with the filter version pinned to the feed item's major version
 * when passed true, or cleared to null when false. The save runs in a coroutine launched on the
 * application manager, so invoke returns before it completes.
 */
package compose.views.tools.installed.components

import com.jetbrains.toolbox.ApplicationManager
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelLocalEntryModel
import com.jetbrains.toolbox.datamodel.ChannelSettings
import kotlinx.coroutines.launch

class ToolSettingsAutoUpdateSetter(
    private val applicationManager: ApplicationManager,
    private val tool: ApplicationManagerModelLocalEntryModel
) : (Boolean) -> Unit {

    override fun invoke(majorOnly: Boolean) {
        applicationManager.launch {
            // A null settings value falls back to a default ChannelSettings.
            val channelSettings = tool.settings ?: ChannelSettings()

            val settings = channelSettings.copy(
                filter = channelSettings.filter.copy(
                    version = if (majorOnly) {
                        tool.feedItem.majorVersion
                    } else {
                        null
                    }
                )
            )

            applicationManager.saveChannelSettings(
                tool.feedItem.applicationType,
                tool.channelId,
                settings
            )
        }
    }
}
