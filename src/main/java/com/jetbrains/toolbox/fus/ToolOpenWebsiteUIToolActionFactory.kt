/*
 * A file-private no-argument function that returns a new FusFieldDescriptions.UIToolAction on each
 * call.
 */
package com.jetbrains.toolbox.fus

private object ToolOpenWebsiteUIToolActionFactory : () -> FusFieldDescriptions.UIToolAction {
    override fun invoke(): FusFieldDescriptions.UIToolAction {
        return FusFieldDescriptions.UIToolAction()
    }
}
