package com.jetbrains.toolbox.interop.cef

import com.jetbrains.toolbox.Point
import com.jetbrains.toolbox.demo.ToolboxUi

/**
 * Toggles the window at the tray icon location, optionally forcing it to show.
 */
internal fun TrayIconToggleHandler(ui: ToolboxUi): (Point, Boolean) -> Unit = { location, forceShow ->
    ui.toggleWindowVisibility(location, forceShow = forceShow)
}
