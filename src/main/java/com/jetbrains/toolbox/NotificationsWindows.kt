/*
 * Routes messages into the shared UI event flow: an in-app notification while the window has
 * focus, otherwise a system notification with shortened text. Errors take the same path, and
 * update counts are ignored.
 */
package com.jetbrains.toolbox

import org.tinylog.kotlin.Logger

class NotificationsWindows(private val uiGlobalState: UIGlobalState) : Notifications {
    override fun setUpdatesCount(count: Long) {}

    override suspend fun showInfoMessage(message: String) {
        Logger.info("Show notification '$message' (inApp=${uiGlobalState.isWindowFocused})")
        if (uiGlobalState.isWindowFocused) {
            uiGlobalState.events.emit(UIEvent.InAppNotification(message))
        } else {
            uiGlobalState.events.emit(UIEvent.Notification(cutMessage(message)))
        }
    }

    override suspend fun showErrorMessage(message: String) {
        showInfoMessage(message)
    }

    private fun cutMessage(message: String): String {
        val maxLength = 255
        return if (message.length > maxLength) {
            // Three characters are kept free for the ellipsis so the result is exactly 255 long; a
            // 300-character message becomes its first 252 characters plus "...".
            val truncatedLength = maxLength - 3
            val substring = message.substring(0, truncatedLength)
            "$substring..."
        } else {
            message
        }
    }
}
