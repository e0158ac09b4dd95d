/*
 * Callback that stores the tab chosen by index in shared Compose state, then logs a tab-opening
 * event to the available-tools counter.
 */
package compose.views.tools.available

import androidx.compose.runtime.MutableState
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.manager.StatisticsManager

internal class OverviewTabSelection(
    private val selectedTab: MutableState<ToolOverviewTabs>,
    private val statisticsManager: StatisticsManager) : (Int, FusEnums.UIGenerator) -> Unit {
    override fun invoke(tabIndex: Int, generator: FusEnums.UIGenerator) {
        // Indexes follow enum order, so 0 selects Overview and 1 selects Versions; any other value
        // throws.
        selectedTab.value = ToolOverviewTabs.values()[tabIndex]

        statisticsManager.logger.logVararg(Fus.Counters.UI.availableTools, OpenTabAction(selectedTab))
    }
}
