/*
 * Builds the ripple configuration from the current content colour and theme-dependent alphas.
 */
package jewel

import androidx.compose.material.LocalContentColor
import androidx.compose.material.MaterialTheme
import androidx.compose.material.RippleConfiguration
import androidx.compose.material.ripple.RippleAlpha
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance

object JewelRippleTheme {
    @Composable
    fun defaultColor(): Color = LocalContentColor.current

    @Composable
    fun rippleAlpha(): RippleAlpha =
        if (MaterialTheme.colors.isLight) {
            // In a light theme, content brighter than luminance 0.5, such as white, gets the
            // stronger alphas and darker content gets the weaker set.
            if (LocalContentColor.current.luminance() > 0.5f) LightThemeHighContrastRippleAlpha
            else LightThemeLowContrastRippleAlpha
        } else {
            DarkThemeRippleAlpha
        }

    /** The ripple of this theme, for LocalRippleConfiguration. */
    @Composable
    fun configuration(): RippleConfiguration = RippleConfiguration(defaultColor(), rippleAlpha())
}

// Material's own ripple alphas (dragged, focused, hovered, pressed) are private to it.
private val LightThemeHighContrastRippleAlpha = RippleAlpha(0.16f, 0.24f, 0.08f, 0.24f)
private val LightThemeLowContrastRippleAlpha = RippleAlpha(0.08f, 0.12f, 0.04f, 0.12f)
/**
 * The dark theme's alphas match the light low-contrast set except for pressed, which is 0.10
 * rather than 0.12.
 */
private val DarkThemeRippleAlpha = RippleAlpha(0.08f, 0.12f, 0.04f, 0.10f)
