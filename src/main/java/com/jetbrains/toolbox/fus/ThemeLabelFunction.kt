/*
 * Labels a Theme: Theme.System becomes "Auto", and every other theme uses its toString.
 */
package com.jetbrains.toolbox.fus

import com.jetbrains.toolbox.datamodel.Theme

private object ThemeLabelFunction : (Theme) -> String {
    override fun invoke(it: Theme): String {
        return if (it == Theme.System) "Auto" else it.toString()
    }
}
