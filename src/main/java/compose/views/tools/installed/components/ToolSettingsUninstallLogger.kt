/*
 * Fills a UISettings record with the uninstall action and the mouse generator, changing the passed
 * object in place and returning nothing.
 */
package compose.views.tools.installed.components

import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.fus.FusFieldDescriptions

object ToolSettingsUninstallLogger : (FusFieldDescriptions.UISettings) -> Unit {
    override fun invoke(settings: FusFieldDescriptions.UISettings) {
        settings.action = FusEnums.UIAction.UNINSTALL
        settings.generator = FusEnums.UIGenerator.MOUSE
    }
}
