/*
 * A file-private no-argument function that returns a new FusFieldDescriptions.UISettings on each
 * call.
 */
package com.jetbrains.toolbox.fus

private object ToolSettingsUISettingsFactory : () -> FusFieldDescriptions.UISettings {
    override fun invoke(): FusFieldDescriptions.UISettings {
        return FusFieldDescriptions.UISettings()
    }
}
