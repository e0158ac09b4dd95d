/*
 * Reacts to each modal state from the global UI state. Normal shows the tray icon, and
 * ApplicationStarting opens the window on the Swing dispatcher. Any other state, except the
 * unsupported snapshot-sharing request, hides and disposes the window. prevState remembers the
 * last handled state, so the window opens only on a change into ApplicationStarting.
 */
package com.jetbrains.toolbox.interop.cef

import com.jetbrains.toolbox.UIGlobalState
import com.jetbrains.toolbox.UIModalState
import com.jetbrains.toolbox.demo.ToolboxUi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.swing.Swing
import kotlinx.coroutines.withContext
import org.tinylog.kotlin.Logger
import unnamed.TrayIcon

@Suppress("SUSPICIOUS_PACKAGE_PRIVATE_ACCESS")
internal suspend fun UIGlobalState.collectModalStates(
    ui: ToolboxUi,
    trayIcon: TrayIcon
) {

    var prevState: UIModalState = UIModalState.Normal
    // collectLatest cancels a handler still suspended in withContext when a newer state arrives,
    // and then prevState is not updated for the cancelled state.
    state.collectLatest { state ->
        when (state) {
            is UIModalState.Normal -> {
                Logger.debug { "Set normal modal state" }
                trayIcon.isVisible = true
            }

            is UIModalState.SnapshotSharingConfigurationRequested -> {
                Logger.error { "UIModalState.SnapshotSharingConfigurationRequested is not supported yet" }
            }

            is UIModalState.ApplicationStarting -> {
                Logger.debug { "Set application starting modal state" }
                // The comparison uses equals, so a repeated ApplicationStarting emission that is
                // equal to the previous one does not reopen the window.
                if (prevState != state) {
                    withContext(Dispatchers.Swing) {
                        ui.showWindow()
                    }
                }
            }

            else -> {
                withContext(Dispatchers.Swing) {
                    ui.hideAndDispose()
                }
            }
        }
        prevState = state
    }
}
