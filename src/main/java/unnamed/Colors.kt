/*
 * Holds the theme palette and spacing: FeatureColor picks its light or dark value from the current
 * Material colours during composition, while the plain Color values stay fixed; toHtml drops alpha
 * and prints six lower-case hex digits, so PRIMARY_BUTTON_COLOR becomes #087cfa.
 */
package unnamed

import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.unit.Dp
import jewel.unit

/** A colour with one value for the light theme and one for the dark theme. */
class FeatureColor(val light: Color, val dark: Color) {
    /**
     * Reads MaterialTheme, so it can only be read inside composition and follows the theme when it
     * switches between light and dark.
     */
    val current: Color
        @Composable get() = if (MaterialTheme.colors.isLight) light else dark

    @Composable
    fun current(): Color = current
}

/**
 * Multiples of the 8.dp grid step: 3.unit is 24.dp here and 2.unit is 16.dp below.
 */
val APP_HORIZONTAL_PADDING: Dp = 3.unit
val APP_VERTICAL_PADDING: Dp = 2.unit

val DIVIDER_COLOR = FeatureColor(Color(0xFFEBECF0), Color(0xFF393B40))
val MENU_HOVER_BACKGROUND = FeatureColor(Color(0xFFD5E1FF), Color(0xFF2E436E))
val SECONDARY_TEXT_COLOR = FeatureColor(Color(0xFF6C707E), Color(0xFF9DA0A8))
val POPUP_TEXT_COLOR = FeatureColor(Color(0xFF19191C), Color(0xFFDFE1E5))
val LINK_HOVER_COLOR = FeatureColor(Color(0xFF0A5ABF), Color(0xFF7BB0FF))
val WARNING_TEXT_COLOR = FeatureColor(Color(0xFFC27D04), Color(0xFFF2C55C))
val BORDER_COLOR = FeatureColor(Color(0xFFC9CCD6), Color(0xFF4E5157))
val DIALOG_BACKGROUND = FeatureColor(Color(0xFFF7F8FA), Color(0xFF2B2D30))
val HOVER_BACKGROUND = FeatureColor(Color(0xFFF0F1F4), Color(0xFF34363B))

/**
 * These three colours are the same in light and dark themes.
 */
val HEADER_BACKGROUND = Color(0xFF19191C)
val PRIMARY_BUTTON_COLOR = Color(0xFF087CFA)
val HEADER_COLOR = Color(0xFFFFFFFF)

/** "#rrggbb", for colours put into HTML. */
fun Color.toHtml(): String = "#%06x".format(toArgb() and 0xFFFFFF)
