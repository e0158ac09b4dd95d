/*
 * Binds native hotkey functions through JNA, creating INSTANCE once when the interface is first
 * initialized. If the library fails to load, a warning is logged and a stub takes its place. The
 * stub's init returns Pointer.NULL and its other two methods do nothing. initGlobalHotkey returns
 * a Pointer, which is the type the other two methods take as their first argument.
 */
package com.jetbrains.toolbox.interop;

import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.Pointer;

import org.tinylog.Logger;

public interface GlobalHotkeyInterop extends Library {
  GlobalHotkeyInterop INSTANCE = createInstance();

  private static GlobalHotkeyInterop createInstance() {
    try {
      return Native.load("jetbrains-toolbox-interop", GlobalHotkeyInterop.class);
    }
    catch (Throwable e) {
      Logger.warn(e, "Failed to load jetbrains-toolbox-interop");
      return createStub();
    }
  }

  static GlobalHotkeyInterop createStub() {
    return new GlobalHotkeyInterop() {
      @Override
      public Pointer initGlobalHotkey(Pointer trayIcon) {
        return Pointer.NULL;
      }

      @Override
      public void registerGlobalHotkey(Pointer globalHotkeys, String hotkey, HotkeyCallback callback) {

      }

      @Override
      public void unregisterGlobalHotkeys(Pointer globalHotkeys) {

      }
    };
  }

  Pointer initGlobalHotkey(Pointer trayIcon);

  void registerGlobalHotkey(Pointer globalHotkeys, String hotkey, HotkeyCallback callback);

  void unregisterGlobalHotkeys(Pointer globalHotkeys);
}
