/*
 * Callable run when the window is hidden: it logs the event, records a window-deactivated
 * statistics counter and clears the shared window-shown flag.
 */
package com.jetbrains.toolbox.interop.cef

import com.jetbrains.toolbox.StatisticsManagerImpl
import com.jetbrains.toolbox.UIGlobalState
import com.jetbrains.toolbox.fus.Fus
import org.tinylog.kotlin.Logger

internal class WindowHiddenHandler(
  private val statisticsManager: StatisticsManagerImpl,
  private val uiGlobalState: UIGlobalState,
) : () -> Unit {
  override fun invoke() {
    Logger.info { "Window hidden" }
    statisticsManager.logger.log(Fus.Counters.Performance.windowDeactivated)
    // Other code reading this flag sees the window as hidden from here on.
    uiGlobalState.isWindowShown = false
  }
}
