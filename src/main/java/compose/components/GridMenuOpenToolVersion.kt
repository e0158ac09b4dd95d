/*
 * Callback that fills a UIToolAction with a mouse-triggered open event from the tool versions list
 * for one tool version.
 */
package compose.components

import com.jetbrains.toolbox.fus.FusEnums.UIAction
import com.jetbrains.toolbox.fus.FusEnums.UIGenerator
import com.jetbrains.toolbox.fus.FusEnums.UISource
import com.jetbrains.toolbox.fus.FusFieldDescriptions
import com.jetbrains.toolbox.fus.FusFieldDescriptions.UIToolAction
import com.jetbrains.toolbox.viewmodel.ToolVersionViewState

internal class GridMenuOpenToolVersion(private val toolVersion: ToolVersionViewState) :
    (FusFieldDescriptions.UIToolAction) -> Unit {
    override fun invoke(toolAction: UIToolAction) {
        with(toolAction) {
            action = UIAction.OPEN
            generator = UIGenerator.MOUSE
            source = UISource.TOOL_VERSIONS
            // Tool and build are read from the view state itself, not through its distribution id.
            tool = toolVersion.toolId
            build = toolVersion.buildNumber
        }
    }
}
