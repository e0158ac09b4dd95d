/*
 * Saves the auto-install choice for one installed tool's channel. The save runs in a coroutine
 * launched on the application manager.
 */
package compose.views.tools.installed.components

import com.jetbrains.toolbox.ApplicationManager
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelLocalEntryModel
import com.jetbrains.toolbox.datamodel.ChannelSettings

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ToolAutoUpdateHandler(
    private val applicationManager: ApplicationManager,
    private val tool: ApplicationManagerModelLocalEntryModel
) : (Boolean) -> Unit {
    override fun invoke(value: Boolean) {
        // The manager must also be a CoroutineScope, because the save is launched in its scope.
        val manager = applicationManager as CoroutineScope
        manager.launch {
            // Copies the existing channel settings with only installAutomatically changed. If the
            // tool has no settings, new ChannelSettings holding just that flag are used.
            val state = tool.settings?.copy(installAutomatically = value)
                ?: ChannelSettings(installAutomatically = value)
            applicationManager.saveChannelSettings(
                applicationType = tool.feedItem.applicationType,
                channelId = tool.channelId,
                channelSettings = state
            )
        }
    }
}
