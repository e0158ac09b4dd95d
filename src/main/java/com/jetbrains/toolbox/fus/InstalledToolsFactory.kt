/*
 * A file-private no-argument function that returns a new FusFieldDescriptions.Tool on each call.
 */
package com.jetbrains.toolbox.fus

private object InstalledToolsFactory : () -> FusFieldDescriptions.Tool {
    override fun invoke(): FusFieldDescriptions.Tool {
        return FusFieldDescriptions.Tool()
    }
}
