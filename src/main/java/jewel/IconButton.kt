/*
 * Clickable round button around an icon; buttonSizeDp and iconSizeDp are aliases that default to
 * buttonSize and iconSize.
 */
package jewel

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.ripple
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.Dp

/** A clickable icon with a round hover/press ripple of buttonSize around an icon of iconSize. */
@Composable
fun IconButton(
    icon: ImageVector,
    buttonSize: Dp = 3.unit,
    iconSize: Dp = 2.unit,
    contentDescription: String? = null,
    onClick: () -> Unit = {},
    modifier: Modifier = Modifier,
    buttonSizeDp: Dp = buttonSize,
    iconSizeDp: Dp = iconSize,
) {
    // Clipping to a circle before clickable keeps the bounded ripple inside the circle. The
    // interaction source is remembered, so press state survives recomposition.
    Box(
        modifier.size(buttonSizeDp).clip(CircleShape).clickable(
            interactionSource = remember { MutableInteractionSource() },
            indication = ripple(bounded = true),
            role = Role.Button,
            onClick = onClick,
        ),
        contentAlignment = Alignment.Center,
    ) {
        // Calls this package's Icon with no tint, so the icon keeps its own colours.
        Icon(icon, contentDescription, iconSizeDp)
    }
}
