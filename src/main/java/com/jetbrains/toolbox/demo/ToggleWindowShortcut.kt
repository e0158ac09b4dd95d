/*
 * Acts on the toggle shortcut only while the main screen is shown, and returns false on any other
 * screen.
 */
package com.jetbrains.toolbox.demo

import com.jetbrains.toolbox.SettingsManager
import compose.navigation.Navigator
import java.awt.event.WindowEvent
import kotlinx.coroutines.launch
import navigation.Screen

internal class ToggleWindowShortcut(
    private val navigator: Navigator,
    private val settingsManager: SettingsManager,
    private val toolboxUi: ToolboxUi,
    private val composeWindow: ToolboxUi.ComposeApplicationWindow
) : () -> Boolean {

    override fun invoke(): Boolean {
        if (navigator.current.value == Screen.Main) {
            // In window mode, the global UI state hides the window in its own coroutine; otherwise
            // a synthetic deactivation event goes to the focus listener, if one exists.
            if ((settingsManager.settings.value).ui.windowMode) {
                toolboxUi.uiGlobalState.launch {
                    toolboxUi.uiGlobalState.hideWindow()
                }
            } else {
                toolboxUi.focusListener?.windowLostFocus(
                    WindowEvent(
                        composeWindow.window,
                        WindowEvent.WINDOW_DEACTIVATED
                    )
                )
            }
            return true
        }

        return false
    }
}
