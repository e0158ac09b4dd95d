/*
 * Launches a child item of an installed tool on a mouse click. It first calls the launching hook,
 * then passes the entry and the chosen ToolOpenItem to openTool, tagged as a mouse-generated
 * child-installed event.
 */
package compose.components

import com.jetbrains.toolbox.datamodel.ToolOpenItem
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolViewState

internal class NewToolsListLaunchChildTool(
    private val onToolLaunching: () -> Unit,
    private val toolManager: ToolManager,
    private val statisticsManager: StatisticsManager,
    private val entry: InstalledToolViewState,
    private val item: ToolOpenItem,
    private val onToolLaunched: () -> Unit
) : () -> Unit {

    override fun invoke() {
        // The launching hook runs before openTool. The completion hook goes to openTool wrapped in
        // a callback object.
        onToolLaunching()
        openTool(toolManager, statisticsManager, entry, FusEnums.UIGenerator.MOUSE, FusEnums.ToolType.CHILD_INSTALLED, item, NewToolsListChildLaunchedCallback(onToolLaunched))
    }
}
