/*
 * JNA callback with one boolean named dark, passed to Windows onThemeChange and macOS
 * showTrayIcon.
 */
package com.jetbrains.toolbox.interop;

import com.sun.jna.Callback;

public interface ThemeCallback extends Callback {
  void callback(boolean dark);
}
