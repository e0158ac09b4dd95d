package com.jetbrains.toolbox.interop.cef

import com.jetbrains.toolbox.StatisticsManagerImpl
import com.jetbrains.toolbox.UIGlobalState
import kotlinx.coroutines.launch

/**
 * Schedules [TrayIconQuitHandler] on [UIGlobalState].
 */
internal fun TrayIconQuitCallback(
    uiGlobalState: UIGlobalState,
    statisticsManager: StatisticsManagerImpl,
) = { uiGlobalState.launch(block = TrayIconQuitHandler(statisticsManager)); Unit }
