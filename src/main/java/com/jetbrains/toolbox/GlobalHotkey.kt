/*
 * Wraps a native hotkey handle created from the tray icon's pointer and binds one hotkey string to
 * the given callback. setHotkey skips repeats of the current value, unregisters the previous
 * hotkey on non-Windows systems or when clearing, and then registers any non-empty hotkey.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.interop.GlobalHotkeyInterop
import com.jetbrains.toolbox.interop.HotkeyCallback
import org.tinylog.kotlin.Logger
import unnamed.TrayIcon

internal class GlobalHotkey(trayIcon: TrayIcon, callback: () -> Unit) {
  private val nativeHotkey = GlobalHotkeyInterop.INSTANCE.initGlobalHotkey(trayIcon.trayIconPtr)
  private val myCallback = HotkeyCallback { callback.invoke() }
  private var myHotkey: String = ""

  fun setHotkey(hotkey: String) {
    // Because the stored value starts empty, a first call with an empty string does nothing.
    if (hotkey != myHotkey) {
      myHotkey = hotkey
      if (!OS.isWindows || hotkey.isEmpty()) {
        Logger.info("Unregistering previous global hotkey")
        GlobalHotkeyInterop.INSTANCE.unregisterGlobalHotkeys(nativeHotkey)
      }
      if (hotkey.isNotEmpty()) {
        Logger.info("Registering global hotkey $myHotkey")
        GlobalHotkeyInterop.INSTANCE.registerGlobalHotkey(nativeHotkey, hotkey, myCallback)
      }
    }
  }
}
