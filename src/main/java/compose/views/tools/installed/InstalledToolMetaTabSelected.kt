/*
 * Updates the shared selected-tab state and logs a tool-settings counter event. The event is built
 * by InstalledToolMetaLog from the tab index and the view state.
 */
package compose.views.tools.installed

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.viewmodel.InstalledToolMetaViewState

// Switches to the chosen tab and reports the switch to usage statistics.
internal class InstalledToolMetaTabSelected(
    private val statisticsManager: StatisticsManager,
    private val selectedTab: MutableState<Int>,
    private val state: State<InstalledToolMetaViewState>
) : (Int, FusEnums.UIGenerator) -> Unit {
    override fun invoke(tab: Int, generator: FusEnums.UIGenerator) {
        // Writing to the shared MutableState makes Compose recompose every reader of it, so the
        // new tab shows before the event is logged.
        selectedTab.value = tab
        // The view state goes in as a State holder rather than an unwrapped value.
        statisticsManager.logger.logVararg(Fus.Counters.UI.toolSettings, InstalledToolMetaLog(tab, state))
    }
}
