/*
 * Supplies a SettingsManager to composables; reading it with no provider above throws.
 */
package com.jetbrains.toolbox.demo

import androidx.compose.runtime.staticCompositionLocalOf
import com.jetbrains.toolbox.SettingsManager

val LocalSettingsManager = staticCompositionLocalOf<SettingsManager> {
    error("No Settings provided")
}
