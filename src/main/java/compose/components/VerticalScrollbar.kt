/*
 * Draws a vertical scrollbar that fades in and out with the visible flag, on top of the default
 * scrollbar style. Its thickness is fixed, and its colors come from the theme's onBackground
 * color. The animated alpha scales both the hover and the unhover color, so the bar blends out
 * while it stays in the layout.
 */
package compose.components

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.animation.core.LinearEasing
import androidx.compose.foundation.LocalScrollbarStyle
import androidx.compose.foundation.v2.ScrollbarAdapter
import androidx.compose.foundation.VerticalScrollbar
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.padding
import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.zIndex
import jewel.unit

/**
 * Horizontal inset is 0.25 units and vertical inset is half the thickness, so 0.375 units.
 */
val DefaultScrollbarPaddings = PaddingValues(0.25.unit, 0.75.unit / 2)
val DefaultScrollbarThickness = 0.75.unit

@Composable
fun VerticalScrollbar(
    visible: Boolean,
    scrollbarAdapter: ScrollbarAdapter,
    modifier: Modifier = Modifier,
    zIndex: Float = 2f,
    paddings: PaddingValues = DefaultScrollbarPaddings,
) {
    // Alpha moves linearly between 0 and 1 over 100 ms; halfway, the unhover alpha is 0.3 × 0.5 =
    // 0.15.
    val alpha by animateFloatAsState(if (visible) 1f else 0f, animationSpec = tween(100, easing = LinearEasing))

    VerticalScrollbar(
        adapter = scrollbarAdapter,
        modifier = modifier.zIndex(zIndex).padding(paddings).fillMaxHeight(),
        style = LocalScrollbarStyle.current.copy(
            thickness = DefaultScrollbarThickness,
            unhoverColor = MaterialTheme.colors.onBackground.copy(alpha = 0.3f * alpha),
            hoverColor = MaterialTheme.colors.onBackground.copy(alpha = 0.55f * alpha),
        )
    )
}
