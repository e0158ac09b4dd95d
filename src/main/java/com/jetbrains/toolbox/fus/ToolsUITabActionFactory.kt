/*
 * A file-private no-argument function that returns a new FusFieldDescriptions.UITabAction on each
 * call.
 */
package com.jetbrains.toolbox.fus

private object ToolsUITabActionFactory : () -> FusFieldDescriptions.UITabAction {
    override fun invoke(): FusFieldDescriptions.UITabAction {
        return FusFieldDescriptions.UITabAction()
    }
}
