/*
 * Draws a "more" icon inside a tooltip and supplies a matching unbounded ripple. The ripple's
 * radius is half of MORE_ICON_SIZE, so the hover effect spans the icon's area.
 */
package compose.components

import androidx.compose.foundation.Indication
import androidx.compose.material.ripple
import androidx.compose.runtime.Composable
import compose.jewel.TooltipArea
import jewel.Icon
import jewel.getUnit
import jewel.icons.Icon
import jewel.icons.icon.More

val MORE_ICON_SIZE = getUnit(3)

@Composable
fun MoreIcon(tooltip: String) {
    TooltipArea(tooltip) {
        Icon(Icon.More, tooltip, getUnit(2), MORE_ICON_SIZE)
    }
}

@Composable
fun MoreIconHoverIndication(): Indication = ripple(bounded = false, radius = MORE_ICON_SIZE / 2)
