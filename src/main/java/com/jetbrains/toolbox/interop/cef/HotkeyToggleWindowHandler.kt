package com.jetbrains.toolbox.interop.cef

import com.jetbrains.toolbox.Point
import com.jetbrains.toolbox.demo.ToolboxUi

/**
 * Toggles the window at the given location, forcing it to show.
 */
internal fun HotkeyToggleWindowHandler(ui: ToolboxUi): (Point) -> Unit = { location ->
    ui.toggleWindowVisibility(location, forceShow = true)
}
