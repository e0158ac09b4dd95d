/*
 * Supplies a SnackbarManager to composables; reading it with no provider above throws an error.
 */
package com.jetbrains.toolbox.demo

import androidx.compose.runtime.staticCompositionLocalOf
import com.jetbrains.toolbox.manager.SnackbarManager

val LocalSnackbarManager = staticCompositionLocalOf<SnackbarManager> {
    error("No Snackbar Manager provided")
}
