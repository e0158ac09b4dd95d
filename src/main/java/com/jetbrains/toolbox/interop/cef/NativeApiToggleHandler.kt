package com.jetbrains.toolbox.interop.cef

import com.jetbrains.toolbox.Point
import com.jetbrains.toolbox.demo.ToolboxUi

/**
 * Toggles window using current screen when initialized, otherwise falls back to default toggle behavior.
 */
internal fun NativeApiToggleHandler(ui: ToolboxUi): (Point) -> Unit = { location ->
    try {
        // Reading navigator state can throw before it is initialized.
        ui.toggleWindowVisibility(location, ui.navigator.current.value)
    } catch (e: UninitializedPropertyAccessException) {
        // Fall back to toggling without a screen so the hotkey still works early in startup.
        ui.toggleWindowVisibility(location)
    }
}
