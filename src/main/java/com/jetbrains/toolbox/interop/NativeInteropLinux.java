/*
 * Binds Linux tray, display and window functions through JNA. The native library loads only when
 * OS reports Linux. On any other system, or if loading fails, a stub is used whose methods do
 * nothing and whose getDisplay returns Pointer.NULL. INSTANCE is created once, when the interface
 * is first initialized. getDisplay returns a Pointer, which is the type closeDisplay,
 * setWindowProperties and bringWindowToFront take as their first argument.
 */
package com.jetbrains.toolbox.interop;

import com.jetbrains.toolbox.OS;
import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.Pointer;

import org.jetbrains.annotations.NotNull;

public interface NativeInteropLinux extends Library {
  NativeInteropLinux INSTANCE = createInstance();

  private static NativeInteropLinux createInstance() {
    if (OS.INSTANCE.isLinux()) {
      try {
        return Native.load("jetbrains-toolbox-interop", NativeInteropLinux.class);
      }
      catch (Throwable e) {
        return createStub();
      }
    }

    return createStub();
  }

  @NotNull
  private static NativeInteropLinux createStub() {
    return new NativeInteropLinux() {
      @Override
      public void showTrayIcon(String showLabel, String quitLabel, TrayIconQuitCallback quitCallback, TrayIconCallback callback) {

      }

      @Override
      public Pointer getDisplay() {
        return Pointer.NULL;
      }

      @Override
      public void closeDisplay(Pointer display) {

      }

      @Override
      public void setWindowProperties(Pointer display, long window) {

      }

      @Override
      public void bringWindowToFront(Pointer display, long windowExternalId) {

      }
    };
  }

  void showTrayIcon(String showLabel, String quitLabel, TrayIconQuitCallback quitCallback, TrayIconCallback callback);

  Pointer getDisplay();

  void closeDisplay(Pointer display);

  /**
   * Both window methods take the window id as a long together with the display pointer.
   */
  void setWindowProperties(Pointer display, long xid);

  void bringWindowToFront(Pointer display, long xid);
}
