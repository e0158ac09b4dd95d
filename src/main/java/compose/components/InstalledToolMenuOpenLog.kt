/*
 * Fills a popup telemetry event to record that the installed-tool menu was opened with the mouse,
 * with manuallyInstalled set to false.
 */
package compose.components

import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.fus.FusFieldDescriptions

internal object InstalledToolMenuOpenLog : (FusFieldDescriptions.UIPopupEvent) -> Unit {
    override fun invoke(log: FusFieldDescriptions.UIPopupEvent) {
        log.generator = FusEnums.UIGenerator.MOUSE
        log.manuallyInstalled = false
        log.action = FusEnums.UIAction.OPEN
    }
}
