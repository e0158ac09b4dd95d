package compose.views

import androidx.compose.material.LocalTextStyle
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.text.TextStyle
import com.jetbrains.toolbox.UpdateInfo
import compose.components.LinkButton
import compose.jewel.BoxWithHotkey
import compose.navigation.UpdateToolbox
import name.kropp.kotlinx.gettext.I18n

/**
 * Top app bar button offering the self-update, bound to the update hotkey.
 * The same click handler serves both the hotkey box and the link.
 */
@Composable
internal fun TopAppBarUpdateButton(
    topAppBarTextStyle: TextStyle,
    i18n: I18n,
    onClick: () -> Unit,
    selfUpdates: UpdateInfo,
) {
    // Provides the top app bar style so the link text matches the bar rather than the default text
    // style.
    CompositionLocalProvider(LocalTextStyle provides topAppBarTextStyle) {
        // The hotkey tooltip omits the version, while the link below shows it; both call the same
        // onClick.
        BoxWithHotkey(UpdateToolbox, i18n.tr("Update {{appName}}", "appName" to "Toolbox App"), onClick) {
            // The version comes from selfUpdates, so the label always names the offered update's
            // version.
            LinkButton(
                i18n.tr(
                    "Update {{appName}} to {{version}}",
                    "appName" to "Toolbox App",
                    "version" to selfUpdates.version,
                ),
                onClick,
            )
        }
    }
}
