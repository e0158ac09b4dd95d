/*
 * Launches an installed tool itself on a mouse click. It marks the opening state true and calls
 * the launching hook. It then calls openTool tagged as an installed-tool event, with the
 * completion hook wrapped in a callback.
 */
package compose.components

import androidx.compose.runtime.MutableState
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolViewState

internal class NewToolsListLaunchTool(
    private val onToolLaunching: () -> Unit,
    private val toolManager: ToolManager,
    private val statisticsManager: StatisticsManager,
    private val entry: InstalledToolViewState,
    private val openingState: MutableState<Boolean>,
    private val onToolLaunched: () -> Unit
) : () -> Unit {

    override fun invoke() {
        // Set first so anything reading openingState sees the tool as opening; nothing here resets
        // it.
        openingState.value = true
        onToolLaunching()
        openTool(
            toolManager,
            statisticsManager,
            entry,
            FusEnums.UIGenerator.MOUSE,
            FusEnums.ToolType.INSTALLED,
            null,
            NewToolsListLaunchedCallback(onToolLaunched)
        )
    }
}
