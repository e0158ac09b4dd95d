package jewel

import androidx.compose.material.LocalContentColor
import androidx.compose.material.MaterialTheme
import androidx.compose.material.ripple.RippleAlpha
import androidx.compose.material.ripple.RippleTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance

object JewelRippleTheme : RippleTheme {
    @Composable
    override fun defaultColor(): Color =
        RippleTheme.defaultRippleColor(LocalContentColor.current, MaterialTheme.colors.isLight)

    @Composable
    override fun rippleAlpha(): RippleAlpha =
        if (MaterialTheme.colors.isLight) {
            // Light content on a light theme gets the high-contrast alpha so the ripple stays
            // visible.
            if (LocalContentColor.current.luminance() > 0.5f) LightThemeHighContrastRippleAlpha
            else LightThemeLowContrastRippleAlpha
        } else {
            DarkThemeRippleAlpha
        }
}
