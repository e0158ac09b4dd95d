package com.jetbrains.toolbox.interop.cef

import com.jetbrains.toolbox.Point
import com.jetbrains.toolbox.demo.ToolboxUi

import navigation.Screen

/**
 * Show the installation prompt.
 */
class ProposeInstallPlacement(
    private val ui: ToolboxUi,
    private val screen: Screen.ProposeInstall
) : (Point) -> Unit {
    /** Show the installation prompt. */
    override fun invoke(location: Point) =
        ui.toggleWindowVisibility(
            location,
            screen,
            true
        )
}
