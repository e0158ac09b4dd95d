/*
 * Implements notifications by writing info and error messages to the log and ignoring update
 * counts.
 */
package com.jetbrains.toolbox

import org.tinylog.kotlin.Logger

class LoggingNotifications : Notifications {
    override suspend fun showInfoMessage(message: String) {
        Logger.info(message)
    }

    override suspend fun showErrorMessage(message: String)  {
        Logger.error(message)
    }

    override fun setUpdatesCount(count: Long) {}

}
