/*
 * No-argument JNA callback passed to the Linux and Windows showTrayIcon along with the quit label.
 */
package com.jetbrains.toolbox.interop;

import com.sun.jna.Callback;

public interface TrayIconQuitCallback extends Callback {
  void callback();
}
