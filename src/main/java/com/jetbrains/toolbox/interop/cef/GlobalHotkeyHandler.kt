package com.jetbrains.toolbox.interop.cef

import com.jetbrains.toolbox.demo.ToolboxUi
import org.tinylog.kotlin.Logger
import unnamed.TrayIcon

/**
 * Reacts to global hotkey and toggles window at tray icon location.
 */
internal fun GlobalHotkeyHandler(
    trayIcon: TrayIcon,
    ui: ToolboxUi,
): () -> Unit = {
    Logger.info("Global hotkey invoked")
    trayIcon.withLocation(HotkeyToggleWindowHandler(ui))
}
