/*
 * Starts opening an installed tool on a mouse action, passing MOUSE and INSTALLED as the
 * statistics tags and no specific open item. The steps run in order: set openingState to true,
 * call onToolLaunching, then call openTool, which receives onToolLaunched as its onLaunch
 * callback.
 */
package compose.components

import androidx.compose.runtime.MutableState
import com.jetbrains.toolbox.ApplicationManager
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelLocalEntryModel
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.manager.StatisticsManager

internal class LaunchInstalledTool(
    private val onToolLaunching: () -> Unit,
    private val applicationManager: ApplicationManager,
    private val statisticsManager: StatisticsManager,
    private val entry: ApplicationManagerModelLocalEntryModel,
    private val openingState: MutableState<Boolean>,
    private val onToolLaunched: () -> Unit
) : Function0<Unit> {
    override fun invoke() {
        // Nothing in this class sets the flag back to false.
        this.openingState.value = true
        this.onToolLaunching()
        openTool(
            applicationManager = this.applicationManager,
            statisticsManager = this.statisticsManager,
            tool = this.entry,
            eventGenerator = FusEnums.UIGenerator.MOUSE,
            eventType = FusEnums.ToolType.INSTALLED,
            onLaunch = { this.onToolLaunched() }
        )
    }
}
