/*
 * Starts an installed tool from a coroutine, logging a usage counter first and notifying the
 * caller once the launch has had time to begin.
 */
package compose.components

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.unit.IntSize
import com.jetbrains.toolbox.datamodel.ToolOpenItem
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolViewState
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import okio.Path
import okio.Path.Companion.toOkioPath


// Launches the tool (from the open item's install dir if given, else its channel) and calls onLaunch after a delay.
internal fun openTool(
    toolManager: ToolManager,
    statisticsManager: StatisticsManager,
    tool: InstalledToolViewState,
    eventGenerator: FusEnums.UIGenerator,
    eventType: FusEnums.ToolType,
    openItem: ToolOpenItem? = null,
    onLaunch: () -> Unit
) {
    // The toolManager acts as the coroutine scope here, so the delay below suspends instead of
    // blocking the caller.
    toolManager.launch {
        statisticsManager.logger.logVararg(Fus.Counters.UI.tools, NewToolsListUiTabAction(eventGenerator, eventType))
        // A non-null installDir string wins and is converted to an okio Path through java.nio; a
        // null openItem or installDir falls back to the channel's path.
        val channelPath: Path = (openItem?.installDir?.let { java.nio.file.Path.of(it).toOkioPath() } ?: tool.channelId.path)
        toolManager.launchTool(channelPath)
        // onLaunch runs a fixed 3000 ms after launchTool returns, whatever the tool's real
        // start-up time.
        delay(3000L)
        onLaunch.invoke()
    }
}
