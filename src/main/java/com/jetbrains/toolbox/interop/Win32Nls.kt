/*
 * JNA binding to GetACP from Kernel32 with Unicode options; if the load gives null, INSTANCE
 * becomes an object returning 0.
 */
package com.jetbrains.toolbox.interop

import com.sun.jna.Native
import com.sun.jna.win32.StdCallLibrary
import com.sun.jna.win32.W32APIOptions

interface Win32Nls: StdCallLibrary {
  fun GetACP(): Int

  companion object {
    val INSTANCE: Win32Nls =
      Native.load<Win32Nls>("Kernel32", Win32Nls::class.java, W32APIOptions.UNICODE_OPTIONS)
        ?: object: Win32Nls {
          override fun GetACP(): Int = 0
        }
  }
}
