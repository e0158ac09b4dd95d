/*
 * Marks a UI-settings statistics record as opened by a hotkey; as a stateless object, one shared
 * instance serves every caller.
 */
package com.jetbrains.toolbox.demo

import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.fus.FusFieldDescriptions

object OpenHotkeyUiSettingsLogger : (FusFieldDescriptions.UISettings) -> Unit {

    override fun invoke(logVararg: FusFieldDescriptions.UISettings) {
        logVararg.action = FusEnums.UIAction.OPEN
        logVararg.generator = FusEnums.UIGenerator.HOTKEY
    }
}
