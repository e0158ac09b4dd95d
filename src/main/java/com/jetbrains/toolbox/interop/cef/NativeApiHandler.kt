package com.jetbrains.toolbox.interop.cef

import com.jetbrains.toolbox.demo.ToolboxUi
import unnamed.TrayIcon

/**
 * Toggles window at tray icon location when invoked from the native side.
 */
internal fun NativeApiHandler(
    trayIcon: TrayIcon,
    ui: ToolboxUi,
): () -> Unit = {
    trayIcon.withLocation(NativeApiToggleHandler(ui))
}
