/*
 * Renders a State by its lowercase name, "enabled" or "disabled".
 */
package com.jetbrains.toolbox.fus

private object ToolSettingsStateName : (FusEnums.State) -> String {
    override fun invoke(it: FusEnums.State): String {
        return it.name.lowercase()
    }
}
