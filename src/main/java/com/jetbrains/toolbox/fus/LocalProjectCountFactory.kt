/*
 * A file-private no-argument function that returns a new FusFieldDescriptions.LocalProjects on
 * each call.
 */
package com.jetbrains.toolbox.fus

private object LocalProjectCountFactory : () -> FusFieldDescriptions.LocalProjects {
    override fun invoke(): FusFieldDescriptions.LocalProjects {
        return FusFieldDescriptions.LocalProjects()
    }
}
