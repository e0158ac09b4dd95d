/*
 * A file-private no-argument function that returns a new FusFieldDescriptions.ToolSettings on each
 * call.
 */
package com.jetbrains.toolbox.fus

private object ToolSettingsFactory : () -> FusFieldDescriptions.ToolSettings {
    override fun invoke(): FusFieldDescriptions.ToolSettings {
        return FusFieldDescriptions.ToolSettings()
    }
}
