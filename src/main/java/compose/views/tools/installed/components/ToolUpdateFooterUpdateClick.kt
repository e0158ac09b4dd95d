/*
 * Handles an update action in a coroutine launched on the application manager: it runs onUpdating
 * first, then requests the update by the tool's application type and channel.
 */
package compose.views.tools.installed.components

import com.jetbrains.toolbox.ApplicationManager
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelLocalEntryModel
import kotlinx.coroutines.launch

internal class ToolUpdateFooterUpdateClick(
    private val applicationManager: ApplicationManager,
    private val onUpdating: () -> Unit,
    private val tool: ApplicationManagerModelLocalEntryModel
) : () -> Unit {
    override fun invoke() {
        applicationManager.launch {
            onUpdating.invoke()
            // Tools that are not detected go through updateApplication; detected ones go through
            // updateLocalApplication.
            if (!tool.isDetected) {
                applicationManager.updateApplication(tool.feedItem.applicationType, tool.channelId)
            } else {
                applicationManager.updateLocalApplication(
                    tool.feedItem.applicationType,
                    tool.channelId
                )
            }
        }
    }
}
