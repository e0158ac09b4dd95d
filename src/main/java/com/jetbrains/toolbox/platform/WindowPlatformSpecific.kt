/*
 * Applies native window tweaks through JNA after a window appears, choosing the branch by OS. Any
 * failure is logged as a warning and never thrown.
 */
package com.jetbrains.toolbox.platform

import com.jetbrains.toolbox.OS
import com.jetbrains.toolbox.interop.NativeInteropLinux
import com.jetbrains.toolbox.interop.NativeInteropMacOs
import com.jetbrains.toolbox.interop.Win32DwmApi
import com.jetbrains.toolbox.interop.Win32UxTheme
import com.sun.jna.Memory
import com.sun.jna.Pointer
import com.sun.jna.platform.win32.WinDef
import compose.ComposeBaseWindow
import org.tinylog.kotlin.Logger

/**
 * Native touches for the shown window: the popup (not window mode) has no title bar on macOS and a
 * DWM shadow on Windows; on X11 the window gets its properties and is raised.
 */
fun setupWindowPlatformSpecific(window: ComposeBaseWindow, windowMode: Boolean) {
    // runCatching keeps a native failure from breaking window display; the error is only logged.
    runCatching {
        when {
            OS.isMac -> if (!windowMode) NativeInteropMacOs.INSTANCE.removeTitlebar(window.windowHandle)
            OS.isWindows -> if (!windowMode) {
                val hwnd = WinDef.HWND(Pointer(window.windowHandle))
                // A 4-byte native buffer holds the DWORD policy value, and the size argument of 4
                // matches it.
                val policy = Memory(4).apply { setInt(0, Win32DwmApi.DWMNCRP_ENABLED) }
                Win32DwmApi.INSTANCE.DwmSetWindowAttribute(hwnd, WinDef.DWORD(Win32DwmApi.DWMWA_NCRENDERING_POLICY.toLong()), policy, WinDef.DWORD(4))
                // Only the top margin is set, to 1 pixel; the other three stay 0.
                Win32DwmApi.INSTANCE.DwmExtendFrameIntoClientArea(hwnd, Win32UxTheme.MARGINS().apply { cyTopHeight = 1 })
            }
            OS.isLinux -> {
                // With no display, the function returns without touching the window. Because
                // runCatching is inline, this return leaves setupWindowPlatformSpecific itself.
                val display = NativeInteropLinux.INSTANCE.getDisplay() ?: return
                try {
                    NativeInteropLinux.INSTANCE.setWindowProperties(display, window.windowHandle)
                    NativeInteropLinux.INSTANCE.bringWindowToFront(display, window.windowHandle)
                } finally {
                    // The display is closed even when setting properties or raising the window
                    // throws.
                    NativeInteropLinux.INSTANCE.closeDisplay(display)
                }
            }
        }
    }.onFailure { Logger.warn(it, "Platform window setup failed") }
}
