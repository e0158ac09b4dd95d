/*
 * Fills an open-tab event with mouse as the generator, naming the tab from the current value of
 * the shared selected-tab state.
 */
package compose.views.tools.available

import androidx.compose.runtime.MutableState
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.fus.FusFieldDescriptions

internal class OpenStateTabAction(private val selectedTab: MutableState<ToolOverviewTabs>) :
    (FusFieldDescriptions.UIToolAction) -> Unit {
    override fun invoke(logVararg: FusFieldDescriptions.UIToolAction) {
        logVararg.action = FusEnums.UIAction.OPEN
        logVararg.generator = FusEnums.UIGenerator.MOUSE
        // Only Overview maps to OVERVIEW; every other ToolOverviewTabs value is recorded as
        // VERSIONS.
        logVararg.tab = if (selectedTab.value == ToolOverviewTabs.Overview) FusEnums.UITab.OVERVIEW
        else FusEnums.UITab.VERSIONS
    }
}
