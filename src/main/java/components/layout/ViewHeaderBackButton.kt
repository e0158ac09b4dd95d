/*
 * Renders a header back link labelled with the navigator's back label, which calls Navigator.back
 * either when clicked or when the NavigateBack hotkey fires, with the hotkey path tagged as a
 * hotkey UI generator.
 */
package components.layout

import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.unit.dp
import com.jetbrains.toolbox.fus.FusEnums
import compose.components.Link
import compose.jewel.BoxWithHotkey
import compose.navigation.Navigator
import compose.navigation.NavigateBack
import jewel.icons.Icon
import jewel.icons.icon.Expand
import navigation.backLabel

/**
 * The navigator supplies both the visible label and the back action, so the two stay in step.
 */
internal class ViewHeaderBackButton(
    private val navigator: Navigator
) {
    @Composable
    operator fun invoke() {
        // The hotkey path reports its own UI generator; the click path uses the defaults.
        BoxWithHotkey(NavigateBack, navigator.backLabel, { navigator.back(generator = FusEnums.UIGenerator.HOTKEY) }) {
            // The expand icon is turned half a turn and shifted 6dp right, while the 15dp start
            // padding moves the whole link.
            Link(
                text = navigator.backLabel,
                modifier = Modifier.padding(start = 15.dp),
                onClick = { navigator.back() },
                leadingIcon = Icon.Expand,
                leadingIconSize = 12.dp,
                leadingIconModifier = Modifier.offset(x = 6.dp, y = 0.dp).rotate(-180f)
            )
        }
    }
}
