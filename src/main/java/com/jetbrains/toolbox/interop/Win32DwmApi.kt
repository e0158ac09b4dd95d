/*
 * JNA binding to the Windows DwmApi library, exposing two window calls that return HRESULT, plus
 * two integer constants.
 */
package com.jetbrains.toolbox.interop

import com.sun.jna.Library
import com.sun.jna.Native
import com.sun.jna.Pointer
import com.sun.jna.platform.win32.WinDef
import com.sun.jna.platform.win32.WinNT

interface Win32DwmApi : Library {
  fun DwmExtendFrameIntoClientArea(hwnd: WinDef.HWND, margins: Win32UxTheme.MARGINS): WinNT.HRESULT
  fun DwmSetWindowAttribute(
    hwnd: WinDef.HWND,
    attribute: WinDef.DWORD,
    pvAttribute: Pointer,
    cbAttribute: WinDef.DWORD
  ): WinNT.HRESULT

  companion object {
    /**
     * Loaded lazily, so DwmApi opens only when INSTANCE is first read.
     */
    val INSTANCE: Win32DwmApi by lazy { Native.load("DwmApi", Win32DwmApi::class.java) }

    const val DWMWA_NCRENDERING_POLICY = 2
    const val DWMNCRP_ENABLED = 2
  }
}
