/*
 * Fills a popup telemetry event to record that the installed-tool menu was closed with the mouse.
 */
package compose.components

import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.fus.FusFieldDescriptions

internal object InstalledToolMenuCloseLog : (FusFieldDescriptions.UIPopupEvent) -> Unit {
    override fun invoke(log: FusFieldDescriptions.UIPopupEvent) {
        // Same field values as the open logger except for the action.
        log.generator = FusEnums.UIGenerator.MOUSE
        log.manuallyInstalled = false
        log.action = FusEnums.UIAction.CLOSE
    }
}
