package com.jetbrains.toolbox.interop.cef

import com.jetbrains.toolbox.interop.cleanupLogsFolder
import com.jetbrains.toolbox.interop.logsDirectory

/**
 * Cleans up the log files in [logsDirectory] at startup.
 */
fun cleanupLogsAtStartup() {
    // Operates on the shared logs directory, not a per-run folder.
    cleanupLogsFolder(logsDirectory)
}
