/*
 * Moves the UI to the screen that matches each new modal state and records that state in a shared
 * ref, so the next call can compare against it. The two proposal states also hand the tray icon a
 * placement callback that shows the window with the chosen screen. Failures are logged at debug
 * level and swallowed. The recorded state is updated whether navigation succeeds or fails.
 */
package com.jetbrains.toolbox.interop.cef

import com.jetbrains.toolbox.UIModalState
import com.jetbrains.toolbox.demo.ToolboxUi

import kotlin.UninitializedPropertyAccessException
import kotlin.jvm.internal.Ref

import navigation.Screen

import org.tinylog.kotlin.Logger

import unnamed.TrayIcon

/**
 * Handles modal states.
 */
internal class ModalStateHandler(
    private val previousState: Ref.ObjectRef<UIModalState>,
    private val ui: ToolboxUi,
    private val trayIcon: TrayIcon
) {
    /** Navigate to the screen for the new modal state. */
    suspend fun handle(state: UIModalState) {
        // The element still holds the state from the previous call at this point, because it is
        // replaced only in the finally block.
        Logger.info("Global UI state change ${previousState.element} -> $state")
        try {
            // States other than the ones listed leave the screen as it is, but they are still
            // recorded as the previous state.
            when (state) {
                is UIModalState.LicenseAgreement ->
                    ui.navigator.navigate(
                        Screen.LicenseAgreement(
                            state.toolAndItem
                        )
                    )
                // Normal navigates back only when the previous state was not Normal. A repeated
                // Normal (Normal then Normal) therefore does not pop a second screen.
                UIModalState.Normal -> if (previousState.element != UIModalState.Normal) {
                    ui.navigator.back(true)
                }
                is UIModalState.FeedjetItem -> {
                    val screen = Screen.ProposeInstall(
                        feedItem = state.feedItem
                    )
                    // An uninitialized navigator is ignored here so that the tray placement below
                    // still runs.
                    try {
                        ui.navigator.navigate(screen)
                    } catch (e: UninitializedPropertyAccessException) {
                        // Intentionally empty, the navigator may not be initialized yet.
                    }
                    // The tray icon supplies the location, and the placement calls
                    // toggleWindowVisibility with this screen.
                    trayIcon.withLocation(
                        ProposeInstallPlacement(
                            ui,
                            screen
                        )
                    )
                }
                is UIModalState.Progress ->
                    ui.navigator.navigate(
                        Screen.ModalAction(
                            state.message
                        )
                    )
                is UIModalState.CandidateEnterpriseConfig -> {
                    val screen = Screen.ProposeEnterpriseConfig(state.config)
                    try {
                        ui.navigator.navigate(screen)
                    } catch (e: UninitializedPropertyAccessException) {
                        // Intentionally empty, the navigator may not be initialized yet.
                    }
                    trayIcon.withLocation(ProposeEnterpriseConfigPlacement(ui, screen))
                }
                else -> Unit
            }
        } catch (t: Exception) {
            // Any other exception, including navigation failures in the other branches, ends the
            // switch and is logged only.
            Logger.debug("Failed to switch window state: ${t.message}")
        } finally {
            // Runs on both success and failure, so the next Normal check compares against this
            // state.
            previousState.element = state
        }
    }
}
