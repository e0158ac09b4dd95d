/*
 * Supplies a ThemeManager to composables; reading it with no provider above throws.
 */
package com.jetbrains.toolbox.demo

import androidx.compose.runtime.staticCompositionLocalOf
import com.jetbrains.toolbox.ThemeManager

val LocalThemeManager = staticCompositionLocalOf<ThemeManager> {
    error("No ThemeManager provided")
}
