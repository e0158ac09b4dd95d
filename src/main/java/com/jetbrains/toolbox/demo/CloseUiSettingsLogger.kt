/*
 * Fills a UI-settings statistics record as a close action, copying the generator from the
 * navigation context it was constructed with.
 */
package com.jetbrains.toolbox.demo

import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.fus.FusFieldDescriptions
import navigation.NavigationContext

class CloseUiSettingsLogger(private val navigationContext: NavigationContext) : (FusFieldDescriptions.UISettings) -> Unit {

    override fun invoke(logVararg: FusFieldDescriptions.UISettings) {
        logVararg.action = FusEnums.UIAction.CLOSE
        logVararg.generator = navigationContext.generator
    }
}
