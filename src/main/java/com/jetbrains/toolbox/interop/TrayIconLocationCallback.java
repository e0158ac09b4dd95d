/*
 * JNA callback taking int x and y, passed to Windows withTrayIconLocation.
 */
package com.jetbrains.toolbox.interop;

import com.sun.jna.Callback;

public interface TrayIconLocationCallback extends Callback {
  void callback(int x, int y);
}
