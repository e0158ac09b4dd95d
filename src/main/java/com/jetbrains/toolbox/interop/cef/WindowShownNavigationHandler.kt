/*
 * Callable run with a navigator when the window is shown. It starts the window-opened work as a
 * coroutine in the application manager's scope, records a window-activated counter and sets the
 * shared window-shown flag.
 */
package com.jetbrains.toolbox.interop.cef

import com.jetbrains.toolbox.ApplicationManagerImpl
import com.jetbrains.toolbox.StatisticsManagerImpl
import com.jetbrains.toolbox.UIGlobalState
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.projects.ProjectManagerImpl
import compose.navigation.Navigator
import kotlinx.coroutines.launch

internal class WindowShownNavigationHandler(
  private val applicationManager: ApplicationManagerImpl,
  private val statisticsManager: StatisticsManagerImpl,
  private val uiGlobalState: UIGlobalState,
  private val projectManager: ProjectManagerImpl,
) : (Navigator) -> Unit {
  override fun invoke(navigator: Navigator) {
    // The handler runs asynchronously, so the counter and flag below are updated without waiting
    // for it to finish.
    applicationManager.launch(block = WindowOpenedHandler(applicationManager, navigator, projectManager))
    statisticsManager.logger.log(Fus.Counters.Performance.windowActivated)
    uiGlobalState.isWindowShown = true
  }
}
