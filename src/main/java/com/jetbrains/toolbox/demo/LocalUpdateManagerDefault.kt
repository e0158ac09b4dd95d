/*
 * Supplies an UpdateManager to composables; reading it with no provider above throws.
 */
package com.jetbrains.toolbox.demo

import androidx.compose.runtime.staticCompositionLocalOf
import com.jetbrains.toolbox.UpdateManager

val LocalUpdateManager = staticCompositionLocalOf<UpdateManager> {
    error("No UpdateManager provided")
}
