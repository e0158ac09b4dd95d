/*
 * Callable that StateToolVersionsSection hands to ToolVersionsGrid; each invocation logs one
 * install of the given version entry under the availableTools counter, passing the caller's
 * generator through to InstallToolVersionAction.
 */
package compose.views.tools.available

import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.viewmodel.ToolVersionViewState

internal class LogToolVersionInstall(private val statisticsManager: StatisticsManager) :
    (ToolVersionViewState, FusEnums.UIGenerator) -> Unit {
    override fun invoke(toolVersionEntry: ToolVersionViewState, generator: FusEnums.UIGenerator) {
        statisticsManager.logger.logVararg(
            Fus.Counters.UI.availableTools,
            InstallToolVersionAction(generator, toolVersionEntry)
        )
    }
}
