/*
 * Function object that fills a UI statistics event for a tab opened by mouse on the installed
 * tool's page. The tool type and build are read from the view state at the moment it runs, not
 * when it is created.
 */
package compose.views.tools.installed

import androidx.compose.runtime.State
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.fus.FusFieldDescriptions
import com.jetbrains.toolbox.viewmodel.InstalledToolMetaViewState

// Fills the statistics event for a tab opened on the installed tool's page, like SettingsToolLog
// does for the local-entry page.
internal class InstalledToolMetaLog(
    private val tabIndex: Int,
    private val state: State<InstalledToolMetaViewState>
) : (FusFieldDescriptions.UISettings) -> Unit {
    override fun invoke(settings: FusFieldDescriptions.UISettings) {
        settings.action = FusEnums.UIAction.OPEN
        settings.generator = FusEnums.UIGenerator.MOUSE
        // Index 0 is logged as the settings tab; every other index is logged as About.
        settings.tab = if (tabIndex == 0) FusEnums.UITab.SETTINGS else FusEnums.UITab.ABOUT
        settings.tool = state.value.applicationType
        settings.build = state.value.build
    }
}
