/*
 * Shows an error icon inside FastFadeInOut, driven by visible, and passes message to TooltipArea
 * as its text.
 */
package compose.components.decorations

import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import compose.jewel.TooltipArea
import jewel.Icon
import jewel.icons.Icon
import jewel.icons.icon.Error
import jewel.unit

/**
 * This component tracks the [visible] state and brings up the icon with [message]
 */
@Composable
fun ErrorMessage(
    visible: Boolean,
    message: String,
    modifier: Modifier = Modifier,
    iconSize: Dp = 2.unit,
    boxSize: Dp = Dp.Unspecified,
) = FastFadeInOut(visible) {
    // The message uses body1 typography recolored with the theme's onError color.
    TooltipArea(
        text = message,
        style = MaterialTheme.typography.body1.copy(color = MaterialTheme.colors.onError)
    ) {
        // The caller's modifier goes to the icon, not the tooltip area, and the icon is tinted
        // with the theme's error color.
        Icon(
            Icon.Error,
            size = iconSize,
            iconBoxSize = boxSize,
            modifier = modifier,
            contentColor = MaterialTheme.colors.error
        )
    }
}
