/*
 * Pairs a tool instance with the UI generator of its uninstall event, defaulting to mouse.
 */
package compose.components

import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.model.ToolInstance

data class NewToolUninstallInfo(
    val toolInstance: ToolInstance,
    val eventGenerator: FusEnums.UIGenerator = FusEnums.UIGenerator.MOUSE
)
