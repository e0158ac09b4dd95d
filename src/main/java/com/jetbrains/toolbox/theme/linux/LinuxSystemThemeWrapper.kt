/*
 * Reads and follows the desktop color-scheme preference through the freedesktop portal on the
 * shared session bus. setListenerAndTheme first registers a handler that passes appearance
 * color-scheme change signals to the callback. It then reads the current value once and reports
 * that too. Values arrive as UInt32, possibly wrapped in variants, and only 1 counts as dark. The
 * result reports only whether the initial read succeeded, because a failure to register the
 * listener is just logged.
 */
package com.jetbrains.toolbox.theme.linux

import com.jetbrains.toolbox.interop.ThemeCallback
import com.jetbrains.toolbox.sharedSessionBus

import org.freedesktop.dbus.connections.impl.DBusConnection
import org.freedesktop.dbus.interfaces.DBusSigHandler
import org.freedesktop.dbus.types.UInt32
import org.freedesktop.dbus.types.Variant
import org.tinylog.kotlin.Logger

class LinuxSystemThemeWrapper {
    private companion object {
        private const val PORTAL_BUS_NAME = "org.freedesktop.portal.Desktop"
        private const val PORTAL_INTERFACE_PATH = "/org/freedesktop/portal/desktop"
    }

    private fun getSessionBus(): DBusConnection {
        return sharedSessionBus()
    }

    /**
     * Unwraps nested Variants to any depth until it reaches a UInt32; any other payload yields
     * null.
     */
    private fun unpackUInt32(variant: Variant<*>): UInt32? {
        return when(val value = variant.value) {
            is UInt32 -> value
            is Variant<*> -> unpackUInt32(value)
            else -> null
        }
    }

    /**
     * 1 gives true; 0, 2 and any other number give false, so an unknown scheme falls back to
     * light.
     */
    private fun isDark(uInt32: UInt32): Boolean {
        return when(uInt32.toInt()) {
            0 -> {
                Logger.debug("The system reports there is no preference for color-scheme, treating it as isDark=false")
                false
            }
            1 -> { // prefer-dark
                true
            }
            2 -> { // prefer-light
                false
            }
            else -> {
                Logger.debug("Unknown UInt32 for color-scheme ($uInt32), treating it as isDark=false")
                false
            }
        }
    }

    /**
     * Null means the payload held no UInt32, and callers skip the update rather than guessing a
     * theme.
     */
    private fun isDark(variant: Variant<*>): Boolean? {
        val uInt32 = unpackUInt32(variant)
        if (uInt32 == null) {
            Logger.warn("Can't unpack UInt32 for $variant")
            return null
        }

        return isDark(uInt32)
    }

    private fun getCurrentSystemThemeIsDark(): Boolean? {
        // The !! throws if no proxy is returned, and setListenerAndTheme turns that into false.
        val portal = getSessionBus().getRemoteObject(PORTAL_BUS_NAME, PORTAL_INTERFACE_PATH, ISettings::class.java)!!
        val colorScheme = portal.Read<Any?>("org.freedesktop.appearance", "color-scheme")
        return isDark(colorScheme)
    }

    fun setListenerAndTheme(callback: ThemeCallback): Boolean {
        try {
            // Signals for other namespaces or keys, and values that can't be unpacked, leave the
            // current theme unchanged.
            val colorSchemeHandler = DBusSigHandler<ISettings.SettingChanged<*>> {
                Logger.debug("Received signal: $it")
                if (it.namespace != "org.freedesktop.appearance" || it.key != "color-scheme") {
                    return@DBusSigHandler
                }

                val isDark = isDark(it.value)
                if (isDark == null) {
                    Logger.warn("System theme is unknown, skipping theme setting")
                    return@DBusSigHandler
                }

                callback.callback(isDark)
                Logger.debug("System theme set to isDark=$isDark")
            }

            getSessionBus().addSigHandler(ISettings.SettingChanged::class.java, colorSchemeHandler)
            Logger.debug("System theme listener set")
        } catch (t: Throwable) {
            Logger.warn(t, "Failed to set system theme listener, so system theme changes won't be applied in runtime (please report it if you believe it should work): ${t.message}")
        }

        // Returns true only for a known value; an unknown value or an exception gives false, and
        // ThemeManagerImpl then treats system theming as unsupported.
        try {
            val isDark = getCurrentSystemThemeIsDark()

            return if (isDark != null) {
                callback.callback(isDark)
                Logger.debug("Current system theme set to isDark=$isDark")
                true
            } else {
                Logger.warn("Current system theme is unknown, skipping theme setting, marking system theme as unsupported")
                false
            }
        } catch (t: Throwable) {
            Logger.warn(t, "Failed to set current system theme, marking system theme as unsupported: ${t.message}")
            return false
        }
    }
}
