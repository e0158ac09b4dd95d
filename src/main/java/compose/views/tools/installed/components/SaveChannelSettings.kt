/*
 * Saves a new shell script value into the tool's channel settings through the application manager.
 */
package compose.views.tools.installed.components

import com.jetbrains.toolbox.ApplicationManager
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelLocalEntryModel
import com.jetbrains.toolbox.datamodel.ChannelSettings

internal suspend fun saveChannelSettings(
    applicationManager: ApplicationManager,
    tool: ApplicationManagerModelLocalEntryModel,
    value: String
) {
    // If the tool has no settings yet, new settings holding only the script are saved; otherwise
    // the existing ones are copied with the script replaced.
    applicationManager.saveChannelSettings(
        applicationType = tool.feedItem.applicationType,
        channelId = tool.channelId,
        channelSettings = tool.settings?.copy(shellScript = value) ?: ChannelSettings(shellScript = value)
    )
}
