/*
 * Stores a selected tab in shared Compose state, then logs an open-tab event that reads it back.
 */
package compose.views.tools.available

import androidx.compose.runtime.MutableState
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.manager.StatisticsManager

private class SelectTabLogger(
    private val selectedTab: MutableState<ToolOverviewTabs>,
    private val statisticsManager: StatisticsManager
) : (Int, FusEnums.UIGenerator) -> Unit {
    override fun invoke(tabIndex: Int, generator: FusEnums.UIGenerator) {
        // tabIndex must be a valid index into ToolOverviewTabs.values() or this throws; setting
        // the state first lets OpenTabAction log the new tab.
        selectedTab.value = ToolOverviewTabs.values()[tabIndex]
        statisticsManager.logger.logVararg(Fus.Counters.UI.availableTools, OpenTabAction(selectedTab))
    }
}
