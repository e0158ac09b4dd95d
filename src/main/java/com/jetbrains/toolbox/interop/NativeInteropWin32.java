/*
 * Binds Windows shell, shortcut, folder picker, Visual Studio lookup, tray and theme functions
 * through JNA, loading the library only when OS reports Windows. UNICODE_OPTIONS maps strings to
 * wide characters and selects the W variants of functions. On other systems, or if loading fails,
 * a stub stands in. Most stub booleans return false, but isUnrestrictedConnection returns true.
 * The stub's readLnkFile returns an empty LnkInfo, selectFolder echoes its input, and showTrayIcon
 * returns a zero pointer. showTrayIcon returns a Pointer, which is the type removeTrayIcon,
 * showNotification and withTrayIconLocation take as their first argument.
 */
package com.jetbrains.toolbox.interop;

import com.jetbrains.toolbox.OS;
import com.sun.jna.Callback;
import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.WString;
import com.sun.jna.platform.win32.WinDef;
import com.sun.jna.win32.W32APIOptions;

import org.jetbrains.annotations.NotNull;

public interface NativeInteropWin32 extends Library {
  NativeInteropWin32 INSTANCE = createInstance();

  @NotNull
  private static NativeInteropWin32 createInstance() {
    if (OS.INSTANCE.isWindows()) {
      try {
        return Native.load("jetbrains-toolbox-interop", NativeInteropWin32.class, W32APIOptions.UNICODE_OPTIONS);
      }
      catch (Throwable ignored) {
      }
    }
    return createStub();
  }

  @NotNull
  private static NativeInteropWin32 createStub() {
    return new NativeInteropWin32() {

      @Override
      public boolean isUnrestrictedConnection() {
        // This stub answer is true, unlike its other boolean answers, so callers behave as if the
        // connection had no restriction.
        return true;
      }

      @Override
      public boolean openExplorerAndSelect(WString path) {
        return false;
      }

      @Override
      public boolean createLnkFile(WString path, WString targetPath, WString arguments) {
        return false;
      }

      @Override
      public LnkInfo readLnkFile(WString path) {
        // A freshly constructed struct, so its target and description come from new native memory
        // rather than from any file.
        return new LnkInfo();
      }

      @Override
      public void freeLnkInfo(LnkInfo info) {

      }

      @Override
      public boolean enumerateVisualStudio2017PlusInstances(VisualStudio2017InstanceCallback visitor) {
        return false;
      }

      @Override
      public Pointer showTrayIcon(WString opentext, WString quittext, TrayIconQuitCallback quitCallback, TrayIconCallback callback) {
        // A zero pointer, which the tray icon takes for "no native icon".
        return new Pointer(0);
      }

      @Override
      public void removeTrayIcon(Pointer trayIcon) {

      }

      @Override
      public void showNotification(Pointer trayIcon, WString title, WString text) {

      }

      @Override
      public void onThemeChange(ThemeCallback callback) {

      }

      @Override
      public WString selectFolder(WinDef.HWND hParent, WString selectedPath) {
        // Returns the given path unchanged, so callers treat the earlier selection as the chosen
        // folder.
        return selectedPath;
      }

      @Override
      public void withTrayIconLocation(Pointer trayIcon, TrayIconLocationCallback callback) {

      }
    };
  }

  boolean isUnrestrictedConnection();

  boolean openExplorerAndSelect(WString filename);

  boolean createLnkFile(WString filename, WString target, WString description);

  /**
   * The LnkInfo comes back by value; freeLnkInfo accepts the same type, and its stub does nothing.
   */
  LnkInfo readLnkFile(WString filename);

  void freeLnkInfo(LnkInfo lnkInfo);

  /**
   * hParent is a Win32 window handle, used as the parent of the folder picker.
   */
  WString selectFolder(WinDef.HWND hParent, WString selectedPath);

  boolean enumerateVisualStudio2017PlusInstances(VisualStudio2017InstanceCallback visitor);

  Pointer showTrayIcon(WString opentext, WString quittext, TrayIconQuitCallback quitCallback, TrayIconCallback callback);

  void removeTrayIcon(Pointer trayIcon);

  void showNotification(Pointer trayIcon, WString title, WString text);

  void withTrayIconLocation(Pointer trayIcon, TrayIconLocationCallback callback);

  void onThemeChange(ThemeCallback callback);

  /**
   * Native code calls this with four wide strings: instance path, version, display name and
   * product id.
   */
  interface VisualStudio2017InstanceCallback extends Callback {
    void invoke(WString instancePath, WString version, WString displayName, WString productId);
  }
}
