/*
 * A file-private no-argument function that returns a new FusFieldDescriptions.Projects on each
 * call.
 */
package com.jetbrains.toolbox.fus

private object RemoteProjectCountFactory : () -> FusFieldDescriptions.Projects {
    override fun invoke(): FusFieldDescriptions.Projects {
        return FusFieldDescriptions.Projects()
    }
}
