package com.jetbrains.toolbox.interop.cef

import com.jetbrains.toolbox.Point
import com.jetbrains.toolbox.demo.ToolboxUi

import navigation.Screen

/**
 * Show the enterprise config prompt.
 */
class ProposeEnterpriseConfigPlacement(
    private val ui: ToolboxUi,
    private val screen: Screen.ProposeEnterpriseConfig
) : (Point) -> Unit {
    /** Show the enterprise config prompt. */
    override fun invoke(location: Point) : Unit = ui.toggleWindowVisibility(location, screen, true)
}
