/*
 * Supplies a StorageManager to composables; reading it with no provider above throws.
 */
package com.jetbrains.toolbox.demo

import androidx.compose.runtime.staticCompositionLocalOf
import com.jetbrains.toolbox.manager.StorageManager

val LocalStorageManager = staticCompositionLocalOf<StorageManager> {
    error("No Storage provided")
}
