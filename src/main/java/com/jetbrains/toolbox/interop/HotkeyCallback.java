/*
 * JNA callback with no arguments, handed to registerGlobalHotkey for native code to call.
 */
package com.jetbrains.toolbox.interop;

import com.sun.jna.Callback;

public interface HotkeyCallback extends Callback {
  void callback();
}
