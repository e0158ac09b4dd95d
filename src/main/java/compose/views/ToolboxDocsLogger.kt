package compose.views

import com.jetbrains.toolbox.WellKnownApplications
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.fus.FusFieldDescriptions

object ToolboxDocsLogger : (FusFieldDescriptions.UIToolAction) -> Unit {
    /**
     * Fills the given event in place as a mouse-opened documentation link of the toolbox
     * application.
     */
    override fun invoke(data: FusFieldDescriptions.UIToolAction) {
        data.action = FusEnums.UIAction.OPEN
        data.generator = FusEnums.UIGenerator.MOUSE
        data.tool = WellKnownApplications.toolbox
        data.linkType = "documentation"
    }
}
