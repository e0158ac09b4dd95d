/*
 * Shows messages on Linux, in-app when the window is focused and otherwise as desktop
 * notifications over the D-Bus session bus. It also publishes the updates count as a launcher
 * badge signal. Both D-Bus paths get the bus through sharedSessionBus and log and swallow any
 * exception, so notification failures never reach callers. The last notification id is kept so
 * that each desktop notification replaces the previous one.
 */
package com.jetbrains.toolbox

import org.freedesktop.dbus.connections.impl.DBusConnection
import org.freedesktop.dbus.messages.DBusSignal
import org.freedesktop.dbus.types.UInt32
import org.freedesktop.dbus.types.Variant
import org.tinylog.kotlin.Logger

class NotificationsLinux(private val uiGlobalState: UIGlobalState) : Notifications {

    /**
     * Zero asks the notification server for a fresh notification. After the first successful call
     * it holds the id the server returned.
     */
    private var myPreviousNotificationId: UInt32 = UInt32(0L)

    override suspend fun showInfoMessage(message: String) {
        showNotification(message, OSLinksLinux.getIconFilename())
    }

    override suspend fun showErrorMessage(message: String) {
        showNotification(message, "error")
    }

    private suspend fun  showNotification(message: String, icon: String) {
        Logger.info("Show notification '$message' (inApp=${uiGlobalState.isWindowFocused})")
        if (uiGlobalState.isWindowFocused) { //if window is on foreground, show in-app notification
            uiGlobalState.events.emit(UIEvent.InAppNotification(message))
            return
        }

        // Calls the non-suspending overload with the product name as the title.
        showNotification("JetBrains Toolbox", icon, message)
    }

    override fun setUpdatesCount(count: Long) {
        // The badge is hidden for zero. A count of 3 sends count-visible=true and count=3, while a
        // count of 0 sends count-visible=false and count=0.
        sendMessageToLauncherEntry("count-visible" to (count > 0), "count" to count)
    }

    private fun sendMessageToLauncherEntry(vararg props: Pair<String, Any>) {
        try {
            val bus = getSessionBus()
            bus.sendMessage(
                DBusSignal(
                    null,
                    "/",
                    "com.canonical.Unity.LauncherEntry",
                    "Update",
                    "sa{sv}",
                    "application://jetbrains-toolbox.desktop",
                    HashMap<String, Any>().apply { putAll(props) }
                )
            )
        } catch (e: Exception) {
            Logger.error(e, "Sending message (${props.toMap()}) to launcher failed, skipping")
        }
    }

    private fun getSessionBus(): DBusConnection {
        return sharedSessionBus()
    }

    private fun showNotification(title: String, icon: String, message: String) {
        try {
            val bus = getSessionBus()
            val notify = bus.getRemoteObject(
                "org.freedesktop.Notifications",
                "/org/freedesktop/Notifications",
                INotifications::class.java
            )
            // Arguments follow the freedesktop Notify order: app name, id to replace, icon,
            // summary, body, actions, hints and a 5000 ms expiry.
            val id = notify.Notify(
                title,
                myPreviousNotificationId,
                icon,
                title,
                message,
                emptyList(),
                mapOf("desktop-entry" to Variant("jetbrains-toolbox.desktop")), 5000
            )
            myPreviousNotificationId = id
        } catch (e: Exception) {
            Logger.warn(e, "Failed to show notification '$title' ('$message'), skipping")
        }
    }
}

/**
 * The shared session-bus connection. It is handed out before it has said Hello, so a second thread
 * could send on it first and the bus would drop it: callers take it one at a time.
 */
internal fun sharedSessionBus(): DBusConnection =
    synchronized(DBusConnection::class.java) { DBusConnection.getConnection(DBusConnection.DBusBusType.SESSION) }
