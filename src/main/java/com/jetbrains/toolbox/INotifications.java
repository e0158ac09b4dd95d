/*
 * Maps a Java interface onto the freedesktop desktop-notification D-Bus interface. Notify sends
 * one notification and returns its 32-bit id; replacesId can name an earlier id to replace.
 */
package com.jetbrains.toolbox;

import java.util.List;
import java.util.Map;

import org.freedesktop.dbus.annotations.DBusInterfaceName;
import org.freedesktop.dbus.interfaces.DBusInterface;
import org.freedesktop.dbus.types.UInt32;
import org.freedesktop.dbus.types.Variant;

/**
 * The annotation supplies the D-Bus interface name, so the Java interface name does not have to
 * match it.
 */
@DBusInterfaceName("org.freedesktop.Notifications")
interface INotifications extends DBusInterface {
  /**
   * UInt32 stands in for the unsigned 32-bit D-Bus type, which no Java primitive can hold.
   */
  UInt32 Notify(String appName, UInt32 replacesId, String appIcon, String summary, String body, List<String> actions,
    Map<String, Variant<?>> hints, int expireTimeout);
}
