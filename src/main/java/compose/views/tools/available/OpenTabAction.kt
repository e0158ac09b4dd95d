/*
 * Fills an open-tab event for SelectTabLogger, recording mouse as the generator and the tab read
 * from selectedTab when invoked, so the state must already hold the newly chosen tab.
 */
package compose.views.tools.available

import androidx.compose.runtime.MutableState
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.fus.FusFieldDescriptions

internal class OpenTabAction(private val selectedTab: MutableState<ToolOverviewTabs>) :
    (FusFieldDescriptions.UIToolAction) -> Unit {
    override fun invoke(logVararg: FusFieldDescriptions.UIToolAction) {
        logVararg.action = FusEnums.UIAction.OPEN
        logVararg.generator = FusEnums.UIGenerator.MOUSE
        // Any tab other than Overview is logged as VERSIONS.
        logVararg.tab = if (selectedTab.value == ToolOverviewTabs.Overview) FusEnums.UITab.OVERVIEW
        else FusEnums.UITab.VERSIONS
    }
}
