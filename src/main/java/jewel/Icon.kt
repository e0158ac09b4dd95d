/*
 * Centres a Material icon in a square box; a tint, if given, is scaled by the current content
 * alpha.
 */
package jewel

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.material.LocalContentAlpha
import androidx.compose.material.LocalContentColor
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.isSpecified
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.isSpecified

/**
 * Draws an icon of `size` inside a box of `iconBoxSize` (the icon's size when unspecified). The
 * icon keeps its own colours unless a tint (or contentColor) is given.
 */
@Composable
fun Icon(
    imageVector: ImageVector? = null,
    contentDescription: String? = null,
    size: Dp = 2.unit,
    iconBoxSize: Dp = Dp.Unspecified,
    modifier: Modifier = Modifier,
    tint: Color = Color.Unspecified,
    contentColor: Color = tint,
    key: ImageVector? = imageVector,
    width: Dp = size,
    height: Dp = iconBoxSize,
) {
    // key defaults to imageVector; when neither is given, nothing is drawn.
    val vector = key ?: return
    // height carries iconBoxSize and width carries size. With no box size, the box equals the
    // icon: size 2 units gives a 2-unit box.
    val box = if (height.isSpecified) height else width
    Box(modifier.size(box), contentAlignment = Alignment.Center) {
        // Color.Unspecified makes the Material icon draw the vector's own colours. A given tint
        // keeps its hue but has its alpha multiplied by LocalContentAlpha, so an opaque tint under
        // a content alpha of 0.38 draws at 0.38.
        androidx.compose.material.Icon(
            vector,
            contentDescription,
            Modifier.size(width),
            if (contentColor.isSpecified) contentColor.copy(alpha = contentColor.alpha * LocalContentAlpha.current)
            else Color.Unspecified,
        )
    }
}
