/*
 * Asks the application manager to uninstall the application matching the info's application type
 * and channel id.
 */
package compose.components

import com.jetbrains.toolbox.ApplicationManager

suspend fun uninstallApplicationTool(applicationManager: ApplicationManager, uninstallInfo: ToolUninstallInfo) {
    applicationManager.uninstallApplication(uninstallInfo.applicationType, uninstallInfo.channelId)
}
