/*
 * Contract exposing dark-theme state as a flow, a native callback, and system-theme support.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.interop.ThemeCallback
import kotlinx.coroutines.flow.StateFlow

interface ThemeManager  {
    val isDarkTheme: StateFlow<Boolean>

    val nativeThemeCallback: ThemeCallback

    fun isSystemThemeSupported(): Boolean
}
