/*
 * Defines the app's light and dark Material colour sets, a typography scale with a few extra named
 * styles, and the theme composable that applies them. JewelTheme picks a colour set from the dark
 * flag and installs the typography. It then provides the ripple configuration and turns off
 * minimum touch-target enforcement for everything inside.
 */
package jewel

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material.Colors
import androidx.compose.material.ExperimentalMaterialApi
import androidx.compose.material.LocalMinimumInteractiveComponentEnforcement
import androidx.compose.material.LocalRippleConfiguration
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Typography
import androidx.compose.material.darkColors
import androidx.compose.material.lightColors
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * error and onError share one colour, so texts drawn in onError match the filled dangerous
 * buttons.
 */
val lightTheme: Colors = lightColors(
    primary = Color(0xFF087CFA),
    primaryVariant = Color(0xFF0A6AD1),
    secondary = Color(0xFF087CFA),
    background = Color(0xFFFFFFFF),
    surface = Color(0xFFFFFFFF),
    error = Color(0xFFE55230),
    // The code draws error texts (Uninstall…, Sign out…, field errors) in onError on the surface.
    onError = Color(0xFFE55230),
    onPrimary = Color.White,
    onBackground = Color(0xFF19191C),
    onSurface = Color(0xFF19191C),
)

/**
 * Same roles as the light set, with lighter accent and text colours on a dark surface; onError
 * again equals error.
 */
val darkTheme: Colors = darkColors(
    primary = Color(0xFF3B8EF7),
    primaryVariant = Color(0xFF2F76D6),
    secondary = Color(0xFF3B8EF7),
    background = Color(0xFF27282C),
    surface = Color(0xFF27282C),
    error = Color(0xFFFF6A4A),
    onError = Color(0xFFFF6A4A),
    onPrimary = Color.White,
    onBackground = Color(0xFFDFE1E5),
    onSurface = Color(0xFFDFE1E5),
)

/**
 * Sizes run from 11 to 22 sp; Material styles not listed here keep their library defaults.
 */
private val JewelTypography = Typography(
    h1 = TextStyle(fontSize = 22.sp, lineHeight = 28.sp, fontWeight = FontWeight.SemiBold),
    h2 = TextStyle(fontSize = 18.sp, lineHeight = 24.sp, fontWeight = FontWeight.SemiBold),
    h3 = TextStyle(fontSize = 15.sp, lineHeight = 20.sp, fontWeight = FontWeight.SemiBold),
    h4 = TextStyle(fontSize = 14.sp, lineHeight = 20.sp, fontWeight = FontWeight.SemiBold),
    h5 = TextStyle(fontSize = 13.sp, lineHeight = 18.sp, fontWeight = FontWeight.SemiBold),
    h6 = TextStyle(fontSize = 13.sp, lineHeight = 18.sp, fontWeight = FontWeight.Medium),
    body1 = TextStyle(fontSize = 13.sp, lineHeight = 18.sp),
    body2 = TextStyle(fontSize = 12.sp, lineHeight = 16.sp),
    button = TextStyle(fontSize = 13.sp, lineHeight = 16.sp, fontWeight = FontWeight.Medium),
    caption = TextStyle(fontSize = 11.sp, lineHeight = 14.sp),
)

/** Small secondary text, below body2. */
val Typography.body3: TextStyle
    get() = caption.copy(fontSize = 12.sp, lineHeight = 16.sp)

/**
 * Java callers reach body3 through this function. The JvmName avoids a clash with the getBody3
 * getter generated for the extension property.
 */
@JvmName("body3Of")
fun Typography.getBody3(): TextStyle = body3

/**
 * Dialog body text uses body1: 13 sp.
 */
val Typography.dialogText: TextStyle
    get() = body1

/**
 * Dialog titles use h4: 14 sp, semibold.
 */
val Typography.dialogTitle: TextStyle
    get() = h4

/** The app's Material theme: colours, typography and ripple. */
@OptIn(ExperimentalMaterialApi::class)
@Composable
fun JewelTheme(isDark: Boolean = isSystemInDarkTheme(), darkTheme: Boolean = isDark, content: @Composable () -> Unit) {
    // darkTheme defaults to isDark, which in turn defaults to the system setting, and chooses the
    // colour set. The parameter shadows the top-level val, so the dark colours are named through
    // the package as jewel.darkTheme.
    MaterialTheme(colors = if (darkTheme) jewel.darkTheme else lightTheme, typography = JewelTypography) {
        // Desktop controls keep their own size: no 48dp touch target around check boxes and radios.
        CompositionLocalProvider(
            LocalRippleConfiguration provides JewelRippleTheme.configuration(),
            LocalMinimumInteractiveComponentEnforcement provides false,
            content = content,
        )
    }
}
