/*
 * Defines the D-Bus proxy for the desktop portal Settings interface: Read returns one value by
 * namespace and key.
 */
package com.jetbrains.toolbox.theme.linux

import org.freedesktop.dbus.annotations.DBusInterfaceName
import org.freedesktop.dbus.interfaces.DBusInterface
import org.freedesktop.dbus.messages.DBusSignal
import org.freedesktop.dbus.types.Variant

@DBusInterfaceName("org.freedesktop.portal.Settings")
interface ISettings : DBusInterface {

    @Suppress("unused")
    fun <T : Any?> Read(namespace: String, key: String): Variant<T>

    /**
     * The signal a change emits, with its namespace, key and new value, which the Linux theme
     * listener filters on.
     */
    class SettingChanged<T : Any?>(
        path: String,
        val namespace: String,
        val key: String,
        val value: Variant<T>,
    ) : DBusSignal(path, namespace, key, value)
}
