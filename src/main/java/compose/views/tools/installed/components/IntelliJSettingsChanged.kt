/*
 * Serves as a string-to-string change handler for the tool's xmx setting. It launches a coroutine
 * on the application manager that applies a copy of the settings model with only the IntelliJ xmx
 * replaced.
 */
package compose.views.tools.installed.components

import com.jetbrains.toolbox.ApplicationManager
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelLocalEntryModel
import com.jetbrains.toolbox.datamodel.IntelliJModel
import kotlinx.coroutines.launch

class IntelliJSettingsChanged(
    private val applicationManager: ApplicationManager,
    private val tool: ApplicationManagerModelLocalEntryModel,
    private val intellijSettings: IntelliJModel
) : (String) -> String {
    override fun invoke(newValue: String): String {
        applicationManager.launch {
            applicationManager.applySettingsModel(
                tool.feedItem.applicationType,
                tool.channelId,
                tool.settingsModel.copy(intellij = intellijSettings.copy(xmx = newValue))
            )
        }

        // The input comes back at once, so the caller gets the new text without waiting for the
        // settings to be applied.
        return newValue
    }
}
