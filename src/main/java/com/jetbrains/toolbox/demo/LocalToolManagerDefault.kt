/*
 * Supplies a ToolManager to composables; reading it with no provider above throws.
 */
package com.jetbrains.toolbox.demo

import androidx.compose.runtime.staticCompositionLocalOf
import com.jetbrains.toolbox.manager.tool.ToolManager

val LocalToolManager = staticCompositionLocalOf<ToolManager> {
    error("No Tool Manager provided")
}
