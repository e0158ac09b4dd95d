/*
 * Binds macOS dock, tray, window and process functions through JNA, loading the native library
 * only when OS reports macOS. Otherwise, or if loading fails, a stub stands in: its boolean
 * methods return false, showTrayIcon returns a zero pointer, and the rest do nothing. The nested
 * callback types let native code call back into Java with tray clicks, the menubar icon location
 * and running applications.
 */
package com.jetbrains.toolbox.interop;

import com.jetbrains.toolbox.OS;
import com.sun.jna.Callback;
import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.Pointer;

import org.jetbrains.annotations.NotNull;

public interface NativeInteropMacOs extends Library {
  NativeInteropMacOs INSTANCE = createInstance();

  private static NativeInteropMacOs createInstance() {
    if (OS.INSTANCE.isMac()) {
      try {
        return Native.load("jetbrains-toolbox-interop", NativeInteropMacOs.class);
      }
      catch (Throwable e) {
        // Load failures of any Throwable are dropped without logging, and the stub is used
        // instead.
        return createStub();
      }
    }

    return createStub();
  }

  @NotNull
  private static NativeInteropMacOs createStub() {
    return new NativeInteropMacOs() {
      @Override
      public boolean updateDockedAppPathMac(String applicationBundleMac, String dockEntryPath) {
        return false;
      }

      @Override
      public boolean processIsTranslated() {
        // The stub always answers false, whether or not the process is actually translated.
        return false;
      }

      @Override
      public Pointer showTrayIcon(ThemeCallback themeCallback, MacOsTrayIconCallback callback) {
        // The returned pointer is the tray handle that withMenubarIconLocation expects; zero
        // means no native icon.
        return new Pointer(0);
      }

      @Override
      public void allowActivation() {

      }

      @Override
      public void withMenubarIconLocation(Pointer trayIcon, MacOsMenubarIconLocationCallback callback) {

      }

      @Override
      public void removeTitlebar(long windowExternalId) {

      }

      // The stub never calls the callback, so callers receive no applications.
      @Override
      public void listRunningApplications(RunningApplicationCallback callback) {

      }
    };
  }

  boolean updateDockedAppPathMac(String applicationBundleMac, String dockEntryPath);

  Pointer showTrayIcon(ThemeCallback themeCallback, MacOsTrayIconCallback callback);

  void withMenubarIconLocation(Pointer trayIcon, MacOsMenubarIconLocationCallback callback);

  boolean processIsTranslated();

  void allowActivation();

  void removeTitlebar(long windowExternalId);

  void listRunningApplications(RunningApplicationCallback callback);

  /**
   * Coordinates arrive as doubles, unlike the int-based TrayIconCallback passed to the Linux and
   * Windows tray bindings.
   */
  interface MacOsTrayIconCallback extends Callback {

    void callback(double x, double y, boolean rightClick);
  }

  interface MacOsMenubarIconLocationCallback extends Callback {

    void callback(double x, double y);
  }

  /**
   * Native code calls this with an application name and bundle identifier and gets the boolean
   * result back.
   */
  interface RunningApplicationCallback extends Callback {
    boolean callback(String name, String bundleIdentifier);
  }

}
