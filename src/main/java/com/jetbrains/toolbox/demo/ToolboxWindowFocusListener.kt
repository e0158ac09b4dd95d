package com.jetbrains.toolbox.demo

import java.awt.Window
import java.awt.event.WindowEvent
import java.awt.event.WindowFocusListener

/**
 * A [WindowFocusListener] where the behavior can be defined for each event type.
 */
class ToolboxWindowFocusListener(
    private val windowMode: Boolean,
    private val onWindowFocusChanged: (Boolean) -> Unit,
    private val onWindowShown: (Window) -> Unit,
    private val onWindowHidden: (Window) -> Unit,
) : WindowFocusListener {

    /**
     * Change to `false` to disable handling of the window losing the focus.
     */
    private var enabled: Boolean = true

    /**
     * Only gates the hide on focus loss; focus callbacks still fire while disabled.
     */
    fun setEnabled(enabled: Boolean) {
        this.enabled = enabled
    }

    override fun windowGainedFocus(e: WindowEvent) {
        onWindowFocusChanged(true)

        // In window mode, every focus gain also reports the window as shown.
        if (windowMode) {
            onWindowShown(e.window)
        }
    }

    override fun windowLostFocus(e: WindowEvent) {
        onWindowFocusChanged(false)

        // Outside window mode, losing focus hides the window unless handling was disabled.
        if (!windowMode && enabled) {
            onWindowHidden(e.window)
        }
    }

}
