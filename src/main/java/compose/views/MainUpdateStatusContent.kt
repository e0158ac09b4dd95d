/*
 * Picks the top-bar update status from the update-check state and the self-update info, and fades
 * each of three items in or out on its own condition. The conditions never overlap, so at most one
 * item shows at a time. First is a "checking" label, then an "updating" label, then a clickable
 * update link. For example, while a check started by showing the window is running and an update
 * is available but not started, only the link shows.
 */
package compose.views

import androidx.compose.material.LocalTextStyle
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.State
import androidx.compose.ui.text.TextStyle
import com.jetbrains.toolbox.CheckingForUpdatesStatus
import com.jetbrains.toolbox.ModelUpdateReason
import com.jetbrains.toolbox.UpdateInfo
import com.jetbrains.toolbox.UpdateManager
import compose.components.LinkButton
import compose.components.decorations.FastFadeInOut
import compose.jewel.BoxWithHotkey
import compose.navigation.UpdateToolbox
import jewel.JewelTheme
import kotlinx.coroutines.launch
import name.kropp.kotlinx.gettext.I18n

@Composable
internal fun MainUpdateStatusContent(
    checkForUpdatesState: State<CheckingForUpdatesStatus>,
    selfUpdates: UpdateInfo,
    i18n: I18n,
    updateManager: UpdateManager,
    topAppBarTextStyle: TextStyle
) {
    // Checks started by showing the window run without this label.
    FastFadeInOut(checkForUpdatesState.value.running && checkForUpdatesState.value.reason != ModelUpdateReason.WINDOW_SHOWN) {
        CheckingForUpdatesLabel(i18n)
    }
    // Requiring no running check keeps this label from overlapping the checking label.
    FastFadeInOut(!checkForUpdatesState.value.running && selfUpdates.updateRunning) {
        UpdatingLabel(i18n)
    }
    // A check started by showing the window keeps the update link visible
    FastFadeInOut(
        (!checkForUpdatesState.value.running || checkForUpdatesState.value.reason == ModelUpdateReason.WINDOW_SHOWN) && !selfUpdates.updateRunning && selfUpdates.updateAvailable
    ) {
        // The hotkey and the link both use this handler, so either one starts the same update,
        // launched in the update manager's own coroutine scope.
        val onClick: () -> Unit = {
            updateManager.launch {
                updateManager.update(false)
            }
        }

        // The dark theme and the top-bar text style make the link match the header it sits in.
        JewelTheme(isDark = true) {
            CompositionLocalProvider(
                LocalTextStyle provides topAppBarTextStyle
            ) {
                // The hotkey and tooltip wrap the link, so the update can also start from the
                // keyboard.
                BoxWithHotkey(
                    hotkey = UpdateToolbox,
                    tooltip = i18n.tr(
                        "Update {{appName}}",
                        "appName" to "Toolbox App"
                    ),
                    action = onClick
                ) {
                    LinkButton(
                        text = i18n.tr(
                            "Update {{appName}} to {{version}}",
                            "appName" to "Toolbox App",
                            "version" to selfUpdates.version
                        ), onClick = onClick
                    )
                }
            }
        }
    }
}
