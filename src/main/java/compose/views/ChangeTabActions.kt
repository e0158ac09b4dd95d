/*
 * Builds the keyboard actions that switch the main screen's tabs; all three share one helper and
 * differ only in the Tab they pass.
 */
package compose.views

import com.jetbrains.toolbox.Tab
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.manager.StatisticsManager

import compose.navigation.Navigator

// The main tabs' keyboard shortcuts: each logs the switch and selects its tab.
private fun changeTabAction(statisticsManager: StatisticsManager, navigator: Navigator, tab: Tab): Boolean {
  // The switch is always logged with the KEYBOARD generator, before the tab changes.
  statisticsManager.logger.log(Fus.Counters.UI.selfTabs, FusEnums.UIAction.SWITCH, FusEnums.UIGenerator.KEYBOARD)
  navigator.changeTab(tab)
  // True is returned whatever changeTab does, including when it does nothing off the main screen.
  return true
}

internal fun changeTabToToolsAction(statisticsManager: StatisticsManager, navigator: Navigator) =
  changeTabAction(statisticsManager, navigator, Tab.Tools)

internal fun changeTabToProjectsAction(statisticsManager: StatisticsManager, navigator: Navigator) =
  changeTabAction(statisticsManager, navigator, Tab.Projects)

internal fun changeTabToServicesAction(statisticsManager: StatisticsManager, navigator: Navigator) =
  changeTabAction(statisticsManager, navigator, Tab.Services)
