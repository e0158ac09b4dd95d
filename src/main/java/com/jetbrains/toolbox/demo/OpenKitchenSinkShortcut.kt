/*
 * Navigates to the kitchen sink screen and always reports the shortcut as handled by returning
 * true.
 */
package com.jetbrains.toolbox.demo

import compose.navigation.Navigator
import navigation.Screen

class OpenKitchenSinkShortcut(private val navigator: Navigator) : () -> Boolean {
    override fun invoke(): Boolean {
        navigator.navigate(Screen.KitchenSink)
        return true
    }
}
