/*
 * Handles a skip action by launching a coroutine on the application manager that first runs the
 * onSkipping callback, then asks the manager to skip the default update item for the tool's
 * application type and channel.
 */
package compose.views.tools.installed.components

import com.jetbrains.toolbox.ApplicationManager
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelLocalEntryModel
import kotlinx.coroutines.launch

internal class ToolUpdateFooterSkipClick(
    private val applicationManager: ApplicationManager,
    private val onSkipping: () -> Unit,
    private val tool: ApplicationManagerModelLocalEntryModel
) : () -> Unit {
    override fun invoke() {
        applicationManager.launch {
            onSkipping.invoke()
            applicationManager.skipDefaultUpdateItem(
                tool.feedItem.applicationType,
                tool.channelId
            )
        }
    }
}
