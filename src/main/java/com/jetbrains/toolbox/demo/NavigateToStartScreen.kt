/*
 * Navigates to the requested start screen unless it is Main or already current.
 */
package com.jetbrains.toolbox.demo

import navigation.Screen

internal fun ToolboxUi.navigateToStartScreen(startScreen: Screen) {
    if (startScreen != Screen.Main && navigator.current.value != startScreen) {
        navigator.navigate(startScreen)
    }
}
