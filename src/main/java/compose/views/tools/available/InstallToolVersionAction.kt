/*
 * Fills an install event for the tool versions list, taking tool id and build number from a
 * ToolVersionViewState; LogToolVersionInstall creates one for each logged install.
 */
package compose.views.tools.available

import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.fus.FusFieldDescriptions
import com.jetbrains.toolbox.viewmodel.ToolVersionViewState

internal class InstallToolVersionAction(
    private val generator: FusEnums.UIGenerator,
    private val toolVersionEntry: ToolVersionViewState
) : (FusFieldDescriptions.UIToolAction) -> Unit {
    override fun invoke(logVararg: FusFieldDescriptions.UIToolAction) {
        logVararg.action = FusEnums.UIAction.INSTALL
        // Unlike the fixed MOUSE in InstallFeedItemAction, the generator here comes from the
        // caller.
        logVararg.generator = generator
        logVararg.tool = toolVersionEntry.toolId
        logVararg.source = FusEnums.UISource.TOOL_VERSIONS
        logVararg.build = toolVersionEntry.buildNumber
    }
}
