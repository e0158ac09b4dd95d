/*
 * Hides the window at once, then finishes quitting in a coroutine so the shortcut call returns
 * without waiting for the exit.
 */
package com.jetbrains.toolbox.demo

import com.jetbrains.toolbox.exitGracefully
import kotlinx.coroutines.launch

internal class QuitAppShortcut(
    private val composeWindow: ToolboxUi.ComposeApplicationWindow,
    private val toolboxUi: ToolboxUi
) : () -> Boolean {

    override fun invoke(): Boolean {
        // When there is no window, hiding is skipped but the exit still runs.
        composeWindow.window?.let {
            // visually hide the app immediately
            it.isVisible = false
        }
        toolboxUi.launch {
            exitGracefully(toolboxUi.statisticsManager, "Quit App shortcut invoked")
        }

        return true
    }
}
