/*
 * Renders two small UI pieces: a menu row that pairs a label with a hotkey hint, and a warning
 * icon that shows a help tooltip. JbaAuthenticationWarning holds the tooltip's open state and
 * passes it into AuthenticationWarning, which hands it to ContextHelp along with the open and
 * close callbacks. Both the icon click and the link inside the tooltip close the tooltip, then
 * launch reauthentication on jba.
 */
package compose.views

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.LocalTextStyle
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import com.jetbrains.toolbox.accounts.jba
import com.jetbrains.toolbox.demo.LocalAccountManager
import com.jetbrains.toolbox.demo.LocalI18n
import compose.components.TaggedText
import compose.components.decorations.SecondaryText
import compose.components.form.ContextHelp
import compose.navigation.Hotkey
import jewel.unit
import jewel.icons.Icon
import jewel.icons.icon.Warning
import kotlinx.coroutines.launch
import unnamed.WARNING_TEXT_COLOR

@Composable
fun RowScope.MenuItemWithHotkey(text : String, hotkey: Hotkey) {
    // Weight 1f makes the label take all spare width, which pushes the hotkey hint to the row's
    // end; baseline alignment lines up the two texts even when their styles differ.
    Text(
        modifier = Modifier.alignByBaseline().weight(weight = 1f), text = text
    )
    Spacer(modifier = Modifier.width(2.unit))
    SecondaryText(hotkey.toString(), modifier = Modifier.alignByBaseline())
}

@Composable
internal fun AuthenticationWarning(
    expanded: Boolean,
    onOpenRequest: () -> Unit,
    onDismissRequest: () -> Unit,
    iconTint: Color = WARNING_TEXT_COLOR.current,
    iconContentDescription: String? = null,
    onClick: (() -> Unit)? = null,
    tooltip: @Composable () -> Unit,
) {
    // The tooltip gets the text style that is current at this call site.
    ContextHelp(expanded, onOpenRequest, onDismissRequest, tooltip, tooltipStyle = LocalTextStyle.current, onClick = onClick) {
        jewel.Icon(Icon.Warning, iconContentDescription, 2.25.unit, 3.unit, tint = iconTint)
    }
}

@Composable
internal fun JbaAuthenticationWarning(iconTint: Color = WARNING_TEXT_COLOR.current) {
    val LocalAccountManager = LocalAccountManager.current
    val jba = LocalAccountManager.jba
    val i18n = LocalI18n.current

    // Remembered so the open flag survives recomposition; only the callbacks below change it.
    var expanded by remember { mutableStateOf(false) }
    // Both click paths set expanded to false before launching reauthenticate, so the tooltip does
    // not stay open during login.
    AuthenticationWarning(
        expanded = expanded,
        onOpenRequest = { expanded = true },
        onDismissRequest = { expanded = false },
        iconTint = iconTint,
        iconContentDescription = i18n.tr("Authentication warning: your session has expired. Please click to log in again."),
        onClick = {
            expanded = false
            jba.launch { jba.reauthenticate() }
        },
        tooltip = {
            TaggedText(
                text = i18n.tr("Your session has expired.\nPlease [url]log in[/url] again."),
                onLinkClick = {
                    expanded = false
                    jba.launch { jba.reauthenticate() }
                },
            )
        }
    )
}
