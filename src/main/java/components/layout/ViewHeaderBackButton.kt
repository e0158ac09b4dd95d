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

private class ViewHeaderBackButton(
    private val navigator: Navigator
) {
    @Composable
    operator fun invoke() {
        // The hotkey path reports its own UI generator; the click path uses the defaults.
        BoxWithHotkey(NavigateBack, navigator.backLabel, { navigator.back(uiGenerator = FusEnums.UIGenerator.HOTKEY) }) {
            // The link label matches the hotkey label, so both paths show the same destination
            // text.
            Link(
                title = navigator.backLabel,
                modifier = Modifier.padding(start = 15.dp),
                onClick = { navigator.back() },
                iconAfter = Icon.Expand,
                iconAfterSize = 12.dp,
                iconAfterModifier = Modifier.offset(x = 6.dp, y = 0.dp).rotate(-180f)
            )
        }
    }
}
