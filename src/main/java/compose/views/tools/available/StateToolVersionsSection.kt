/*
 * Renders the versions grid from observed view state and wires install clicks to statistics
 * logging; reading state.value here recomposes it when the view state changes, creating a fresh
 * LogToolVersionInstall on each pass.
 */
package compose.views.tools.available

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.viewmodel.AvailableToolMetaViewState
import compose.components.ToolVersionsGrid

internal class StateToolVersionsSection(
    private val state: State<AvailableToolMetaViewState>,
    private val statisticsManager: StatisticsManager
) {
    @Composable
    fun Content() {
        ToolVersionsGrid(state.value.toolVersions, LogToolVersionInstall(statisticsManager))
    }
}
