package compose.views.tools.installed.components

import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.fus.FusFieldDescriptions

/**
 * Marks the logged UI settings event as an open action triggered by the mouse.
 */
internal val GenerationOptionsSettings: FusFieldDescriptions.UISettings.() -> Unit = {
    action = FusEnums.UIAction.OPEN
    generator = FusEnums.UIGenerator.MOUSE
}
