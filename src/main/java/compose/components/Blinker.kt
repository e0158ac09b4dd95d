/*
 * Draws a thin gradient strip along one edge of a BoxScope, fading between the theme's surface
 * color and transparent. The four edge functions choose an alignment and a color order, then pass
 * them to VerticalBlinker or HorizontalBlinker. Those two build a two-color gradient brush and
 * hand it to Blinker, which places a Spacer sized thick on one axis and full on the other.
 */
package compose.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.zIndex
import jewel.getUnit

/**
 * Surface color sits at the top edge and fades to transparent downward.
 */
@Composable
fun BoxScope.TopBlinker(
    height: Dp = DEFAULT_BLINKER_SIZE,
    zIndex: Float = 1f
) {
    VerticalBlinker(
        alignment = Alignment.TopCenter,
        fromColor = MaterialTheme.colors.surface,
        toColor = Color.Transparent,
        height = height,
        zIndex = zIndex
    )
}

/**
 * The colors are swapped relative to TopBlinker so that the opaque end touches the bottom edge.
 */
@Composable
fun BoxScope.BottomBlinker(
    height: Dp = DEFAULT_BLINKER_SIZE,
    zIndex: Float = 1f
) {
    VerticalBlinker(
        alignment = Alignment.BottomCenter,
        fromColor = Color.Transparent,
        toColor = MaterialTheme.colors.surface,
        height = height,
        zIndex = zIndex
    )
}

@Composable
fun BoxScope.StartBlinker(
    width: Dp = DEFAULT_BLINKER_SIZE,
    zIndex: Float = 1f
) {
    HorizontalBlinker(
        alignment = Alignment.CenterStart,
        fromColor = MaterialTheme.colors.surface,
        toColor = Color.Transparent,
        width = width,
        zIndex = zIndex
    )
}

@Composable
fun BoxScope.EndBlinker(
    width: Dp = DEFAULT_BLINKER_SIZE,
    zIndex: Float = 1f
) {
    HorizontalBlinker(
        alignment = Alignment.CenterEnd,
        fromColor = Color.Transparent,
        toColor = MaterialTheme.colors.surface,
        width = width,
        zIndex = zIndex
    )
}

@Composable
fun BoxScope.VerticalBlinker(
    alignment: Alignment,
    fromColor: Color,
    toColor: Color,
    height: Dp = DEFAULT_BLINKER_SIZE,
    zIndex: Float = 1f
) {
    // A vertical gradient runs top to bottom, so fromColor lands at the top; width is left
    // unspecified and the strip spans the full width.
    Blinker(
        alignment = alignment,
        brush = Brush.verticalGradient(listOf(fromColor, toColor)),
        height = height,
        zIndex = zIndex
    )
}

@Composable
fun BoxScope.HorizontalBlinker(
    alignment: Alignment,
    fromColor: Color,
    toColor: Color,
    width: Dp = DEFAULT_BLINKER_SIZE,
    zIndex: Float = 1f
) {
    // A horizontal gradient runs left to right, so fromColor lands on the left; height is left
    // unspecified and the strip spans the full height.
    Blinker(
        alignment = alignment,
        brush = Brush.horizontalGradient(listOf(fromColor, toColor)),
        width = width,
        zIndex = zIndex
    )
}

@Composable
fun BoxScope.Blinker(
    alignment: Alignment,
    brush: Brush,
    height: Dp = Dp.Unspecified,
    width: Dp = Dp.Unspecified,
    zIndex: Float = 1f
) {
    // An unspecified dimension fills the available space instead
    Spacer(
        modifier = Modifier
            .align(alignment)
            .zIndex(zIndex)
            .background(brush)
            .let {
                // Dp.Unspecified carries a NaN value, so this check detects the default. For
                // example, TopBlinker passes a fixed height but no width, so the strip gets that
                // height and fills the full width.
                if (!height.value.isNaN())
                    it.height(height)
                else
                    it.fillMaxHeight()
            }
            .let {
                if (!width.value.isNaN())
                    it.width(width)
                else
                    it.fillMaxWidth()
            }
    )
}

/**
 * Default thickness shared by all the edge variants.
 */
val DEFAULT_BLINKER_SIZE = getUnit(2.5)
