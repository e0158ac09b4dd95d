/*
 * Supplies a StatisticsManager to composables; reading it with no provider above throws an error.
 */
package com.jetbrains.toolbox.demo

import androidx.compose.runtime.staticCompositionLocalOf
import com.jetbrains.toolbox.manager.StatisticsManager

val LocalStatisticsManager = staticCompositionLocalOf<StatisticsManager> {
    error("No Statistics Manager provided")
}
