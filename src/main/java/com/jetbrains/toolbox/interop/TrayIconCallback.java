/*
 * JNA callback taking int coordinates and a right-click flag, used by the Linux and Windows tray
 * bindings.
 */
package com.jetbrains.toolbox.interop;

import com.sun.jna.Callback;

public interface TrayIconCallback extends Callback {
  void callback(int x, int y, boolean rightClick);
}
