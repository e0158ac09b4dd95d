/*
 * Runs long-lived suspend loops that connect application state to the window. Finished actions
 * with errors become snackbars, UI events drive the window and navigator, and each settings
 * emission resets the global hotkey. The tray-icon helper delays its first show until the icon has
 * a location. Each collector keeps running as long as its flow keeps emitting, so callers run them
 * in their own coroutines.
 */
package com.jetbrains.toolbox.interop.cef

import com.jetbrains.toolbox.ActionProgress
import com.jetbrains.toolbox.ApplicationManagerImpl
import com.jetbrains.toolbox.GlobalHotkey
import com.jetbrains.toolbox.ModelUpdateReason
import com.jetbrains.toolbox.ProgressManager
import com.jetbrains.toolbox.SettingsManagerImpl
import com.jetbrains.toolbox.SnackbarResult
import com.jetbrains.toolbox.Tab
import com.jetbrains.toolbox.UIEvent
import com.jetbrains.toolbox.UIGlobalState
import com.jetbrains.toolbox.demo.ToolboxUi
import com.jetbrains.toolbox.i18n.I18nManager
import compose.SnackbarManagerImpl
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import name.kropp.kotlinx.gettext.I18n
import org.tinylog.kotlin.Logger
import unnamed.TrayIcon

/**
 * Declared Nothing, so it never returns normally.
 */
internal suspend fun collectProgressErrors(
    progressManager: ProgressManager,
    uiGlobalState: UIGlobalState,
    i18n: I18nManager,
    snackbarManager: SnackbarManagerImpl,
    applicationManager: ApplicationManagerImpl
): Nothing = progressManager.progresses.collect { actionProgress ->
    uiGlobalState.launch {
        // Each progress gets its own coroutine in uiGlobalState, so waiting for one action to
        // finish does not hold up collection of the next.
        showProgressError(actionProgress, i18n, snackbarManager, applicationManager)
    }
}

private suspend fun showProgressError(
    actionProgress: ActionProgress,
    i18n: I18nManager,
    snackbarManager: SnackbarManagerImpl,
    applicationManager: ApplicationManagerImpl
) {
    // Waits until the action ends so that only the final state's error is read.
    actionProgress.awaitFinish()
    // An error whose localized text is empty shows no snackbar.
    actionProgress.state.value.error?.localize(i18n as I18n)
        ?.takeIf { it.isNotEmpty() }
        ?.let { error ->
            if (snackbarManager.showSnackbar(snackbarManager.updateError(error)) == SnackbarResult.PrimaryAction) {
                // Picking the snackbar's primary action requests an applications list refresh
                // marked as a user request.
                applicationManager.scheduleApplicationsListRefresh(ModelUpdateReason.USER_REQUEST)
            }
        }
}

internal suspend fun collectUiEvents(uiGlobalState: UIGlobalState, ui: ToolboxUi) {
    // Events not matched below fall through to the else branch and are ignored.
    uiGlobalState.events.collect { event ->
        when (event)
        {
            UIEvent.ShowWindow -> ui.showWindow()
            UIEvent.HideWindow -> ui.hideWindow()
            UIEvent.HideAndDisposeWindow -> ui.hideAndDispose()
            UIEvent.SwitchToServicesTab -> {
                // A failed tab switch is only logged, so event collection keeps going.
                runCatching { ui.navigator.changeTab(Tab.Services) }
                    .onFailure { t ->
                        Logger.error(t, "Failed to switch to Service tab")
                    }
            }
            else -> Unit
        }
    }
}

// Shows the window at the tray icon's location once the tray icon has had time to appear.
internal suspend fun toggleWindowAtTrayIconAfterDelay(trayIcon: TrayIcon, ui: ToolboxUi) {
    // Waits 500 ms so the tray icon has time to appear before its location is read. The show is
    // forced: a window that a link given at start has already opened stays open.
    delay(500)
    trayIcon.withLocation { point -> ui.toggleWindowVisibility(point, forceShow = true) }
}

internal suspend fun syncGlobalHotkey(settingsManager: SettingsManagerImpl, globalHotkey: GlobalHotkey) {
    settingsManager.settings.collect {
        // The hotkey is set again on every settings emission, even when only other settings
        // changed.
        globalHotkey.setHotkey(it.ui.hotkey)
    }
}
