/*
 * Opens an installed tool from the tools list, doing the logging, activation and pause inside a
 * coroutine launched on the application manager's scope.
 */
package compose.components

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.unit.IntSize
import com.jetbrains.toolbox.ApplicationManager
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelLocalEntryModel
import com.jetbrains.toolbox.datamodel.ToolOpenItem
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.manager.StatisticsManager
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch


// Logs the open event, activates the tool (or runs the given activator),
// then waits three seconds before calling onLaunch.
internal fun openTool(
    applicationManager: ApplicationManager,
    statisticsManager: StatisticsManager,
    tool: ApplicationManagerModelLocalEntryModel,
    eventGenerator: FusEnums.UIGenerator,
    eventType: FusEnums.ToolType,
    openItem: ToolOpenItem? = null,
    toolActivator: (() -> Unit)? = null,
    onLaunch: () -> Unit
) {
    // An uninstalled tool is ignored, and onLaunch is never called.
    if (tool.isInstalled) {
        // openTool returns at once, and the steps below run later.
        applicationManager.launch {
            statisticsManager.logger.logVararg(Fus.Counters.UI.tools, NewToolsListUiTabAction(eventGenerator, eventType))
            if (toolActivator == null) {
                // A null openItem passes null as the item to open.
                applicationManager.activateApplication(tool.feedItem.applicationType, tool.channelId, openItem?.feedItem)
            } else {
                toolActivator()
            }
            // Suspends for 3000 ms without blocking a thread; if the scope is cancelled meanwhile,
            // onLaunch is skipped.
            delay(3000)
            onLaunch()
        }
    }
}
