/*
 * Supplies a ServiceManager to composables; reading it with no provider above throws an error.
 */
package com.jetbrains.toolbox.demo

import androidx.compose.runtime.staticCompositionLocalOf
import com.jetbrains.toolbox.manager.ServiceManager

val LocalServiceManager = staticCompositionLocalOf<ServiceManager> {
    error("No Service Manager provided")
}
