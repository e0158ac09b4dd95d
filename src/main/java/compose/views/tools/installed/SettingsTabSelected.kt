/*
 * Updates the shared tab state and logs a tool-settings counter event. The event fields come from
 * a SettingsToolLog built from the tab index and the tool.
 */
package compose.views.tools.installed

import androidx.compose.runtime.MutableState
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelLocalEntryModel
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.manager.StatisticsManager

// Switches to the chosen tab and reports the switch to usage statistics.
internal class SettingsTabSelected(
    private val statisticsManager: StatisticsManager,
    private val selectedTab: MutableState<Int>,
    private val tool: ApplicationManagerModelLocalEntryModel
) : (Int, FusEnums.UIGenerator) -> Unit {
    override fun invoke(tab: Int, generator: FusEnums.UIGenerator) {
        // Every composable that reads this MutableState is recomposed with the new tab.
        selectedTab.value = tab
        // Logging uses the same toolSettings counter as InstalledToolMetaTabSelected, but its
        // filler describes the tool entry.
        statisticsManager.logger.logVararg(Fus.Counters.UI.toolSettings, SettingsToolLog(tab, tool))
    }
}
