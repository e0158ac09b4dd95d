/*
 * Click handler for confirming a reset. It starts a reset of the tool's settings for its
 * application type and channel, then closes the confirmation dialog.
 */
package compose.views.tools.installed.components

import androidx.compose.runtime.MutableState
import com.jetbrains.toolbox.ApplicationManager
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelLocalEntryModel
import kotlinx.coroutines.launch

internal class ResetAllSettingsClick(
    private val applicationManager: ApplicationManager,
    private val tool: ApplicationManagerModelLocalEntryModel,
    private val resetAllSettingsDialogState: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        applicationManager.launch {
            applicationManager.resetToolSettings(
                tool.feedItem.applicationType,
                tool.channelId,
            )
        }
        // launch does not wait for the reset, so the dialog closes right away, even if the reset
        // later fails.
        resetAllSettingsDialogState.value = false
    }
}
