/*
 * Opens a specific item of an installed tool on a mouse action, passing MOUSE and CHILD_INSTALLED
 * as the statistics tags. onToolLaunching runs first, before openTool is called. onToolLaunched is
 * not called here; it is handed to openTool as its onLaunch callback.
 */
package compose.components

import com.jetbrains.toolbox.ApplicationManager
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelLocalEntryModel
import com.jetbrains.toolbox.datamodel.ToolOpenItem
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.manager.StatisticsManager

internal class LaunchChildInstalledTool(
    private val onToolLaunching: () -> Unit,
    private val applicationManager: ApplicationManager,
    private val statisticsManager: StatisticsManager,
    private val entry: ApplicationManagerModelLocalEntryModel,
    private val item: ToolOpenItem,
    private val onToolLaunched: () -> Unit
) : Function0<Unit> {
    override fun invoke() {
        this.onToolLaunching()
        // Unlike LaunchInstalledTool, no opening flag is set before this call.
        openTool(
            applicationManager = this.applicationManager,
            statisticsManager = this.statisticsManager,
            tool = this.entry,
            eventGenerator = FusEnums.UIGenerator.MOUSE,
            eventType = FusEnums.ToolType.CHILD_INSTALLED,
            openItem = this.item,
            onLaunch = { this.onToolLaunched() })
    }
}
