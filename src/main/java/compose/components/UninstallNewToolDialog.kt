/*
 * Uninstalls a tool by handing the info's tool instance to the tool manager.
 */
package compose.components

import com.jetbrains.toolbox.manager.tool.ToolManager

suspend fun uninstallNewTool(toolManager: ToolManager, newToolUninstallInfo: NewToolUninstallInfo) {
    toolManager.uninstall(newToolUninstallInfo.toolInstance)
}
