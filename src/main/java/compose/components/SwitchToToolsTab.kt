/*
 * Handler taking a string argument that records a tab switch in usage statistics and then moves
 * the navigator to the Tools tab.
 */
package compose.components

import com.jetbrains.toolbox.Tab
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.manager.StatisticsManager
import compose.navigation.Navigator

internal class SwitchToToolsTab(
    private val statisticsManager: StatisticsManager,
    private val navigator: Navigator,
) : (String) -> Unit {

    override operator fun invoke(it: String) {
        // Every call logs the same fixed counter event: a switch action from the mouse, recorded
        // before the tab changes.
        statisticsManager.logger.log(
            Fus.Counters.UI.selfTabs,
            FusEnums.UIAction.SWITCH,
            FusEnums.UIGenerator.MOUSE
        )
        navigator.changeTab(Tab.Tools)
    }
}
