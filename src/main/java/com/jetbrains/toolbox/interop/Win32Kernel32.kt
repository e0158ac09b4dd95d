/*
 * JNA stdcall binding declaring IsWow64Process2, which fills two USHORT references with process
 * and native machine values.
 */
package com.jetbrains.toolbox.interop

import com.sun.jna.platform.win32.WinDef
import com.sun.jna.platform.win32.WinNT
import com.sun.jna.win32.StdCallLibrary

interface Win32Kernel32: StdCallLibrary {
  fun IsWow64Process2(
    hProcess: WinNT.HANDLE,
    processMachine: WinDef.USHORTByReference,
    nativeMachine: WinDef.USHORTByReference
  ): Boolean
}
