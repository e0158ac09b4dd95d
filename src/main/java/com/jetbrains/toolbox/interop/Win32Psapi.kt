/*
 * JNA binding to Psapi EnumProcesses; INSTANCE loads only on Windows and is null elsewhere, so
 * callers must null-check it.
 */
package com.jetbrains.toolbox.interop

import com.jetbrains.toolbox.OS
import com.sun.jna.Library
import com.sun.jna.Native

interface Win32Psapi: Library {
  fun EnumProcesses(lpidProcess: IntArray?, cb: Int, lpcbNeeded: IntArray?): Boolean

  companion object {
    val INSTANCE: Win32Psapi? = if (OS.isWindows) Native.load("Psapi", Win32Psapi::class.java) else null
  }
}
