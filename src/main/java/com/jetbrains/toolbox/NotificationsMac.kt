/*
 * Shows messages on macOS, in-app when the window is focused and otherwise as an
 * NSUserNotification built through Foundation message sends. Info and error messages look the
 * same, and the updates count is ignored.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.interop.Foundation
import org.tinylog.kotlin.Logger

class NotificationsMac(private val uiGlobalState: UIGlobalState) : Notifications {
    private suspend fun showNotification(message: String) {
        Logger.info("Show notification '$message' (inApp=${uiGlobalState.isWindowFocused})")
        if (uiGlobalState.isWindowFocused) { //if window is on foreground, show in-app notification
            uiGlobalState.events.emit(UIEvent.InAppNotification(message))
            return
        }

        val notification = Foundation.invoke(Foundation.getClass("NSUserNotification"), "new")
        // The title is set only for kernel versions below 10.16.
        if (OS.kernelVersion < BuildNumber("10.16")) {
            Foundation.invoke(notification, "setTitle:", Foundation.nsString("JetBrains Toolbox"))
        }

        // Each % is doubled, so "50%" is passed as "50%%".
        Foundation.invoke(notification, "setInformativeText:", Foundation.nsString(message.replace("%", "%%")))
        val center =
            Foundation.invoke(Foundation.getClass("NSUserNotificationCenter"), "defaultUserNotificationCenter")
        Foundation.invoke(center, "deliverNotification:", notification)
        // Balances the object returned by "new", which the caller owns. The center from
        // defaultUserNotificationCenter is not released.
        Foundation.invoke(notification, "release")
    }

    override suspend fun showInfoMessage(message: String) {
        showNotification(message)
    }

    override suspend fun showErrorMessage(message: String) {
        showNotification(message)
    }

    override fun setUpdatesCount(count: Long) {
        //noop
    }
}
