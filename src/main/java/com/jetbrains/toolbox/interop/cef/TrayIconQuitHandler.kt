package com.jetbrains.toolbox.interop.cef

import com.jetbrains.toolbox.StatisticsManagerImpl
import com.jetbrains.toolbox.exitGracefully
import kotlinx.coroutines.CoroutineScope

/**
 * Executes graceful shutdown when quit is selected from the tray icon.
 */
internal fun TrayIconQuitHandler(statisticsManager: StatisticsManagerImpl): suspend CoroutineScope.() -> Unit = {
    exitGracefully(statisticsManager, "Tray Icon Quit callback invoked")
}
