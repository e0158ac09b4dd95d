/*
 * Shows an "Update all" link, with a matching hotkey, only while the filter is empty and some
 * installed tool has a pending update and no running progress. Both triggers run one shared lambda
 * that walks the installed tools and asks the view model to update each eligible one. Only the
 * mouse path logs a usage counter first.
 */
package compose.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolViewState
import com.jetbrains.toolbox.viewmodel.tools.ToolsListViewModel
import compose.components.decorations.FastFadeInOut
import compose.jewel.BoxWithHotkey
import compose.navigation.UpdateAll
import name.kropp.kotlinx.gettext.I18n

@Composable
internal fun NewToolsListFilterContent(
  filter: String,
  installedTools: State<List<InstalledToolViewState>>,
  i18n: I18n,
  toolsListViewModel: ToolsListViewModel,
  statisticsManager: StatisticsManager,
) {
  // Tools already in progress are left out, so the link hides once every pending update has
  // started.
  val shouldShowUpdateAll =
    filter.isEmpty() &&
      installedTools.value.any { it.updateItem != null && it.progress == null }

  FastFadeInOut(shouldShowUpdateAll) {
    val updateAllText = i18n.tr("Update all")
    // Shared by hotkey and link so both start the same updates through the tool model.
    val updateAllApplications: () -> Unit = {
      installedTools.value.forEach { tool ->
        if (tool.progress == null) tool.updateItem?.let { toolsListViewModel.updateApplication(tool.channelId, it) }
      }
    }
    // The lambda reads installedTools.value when it is invoked, so a press acts on the list as it
    // is at that moment.
    BoxWithHotkey(UpdateAll, updateAllText, updateAllApplications) {
      LinkButton(updateAllText, {
        // Report the mouse-triggered "update all" before running it
        statisticsManager.logger.logVararg(Fus.Counters.UI.tools) {
          action = FusEnums.UIAction.UPDATE_ALL
          generator = FusEnums.UIGenerator.MOUSE
        }
        updateAllApplications()
      })
    }
  }
}
