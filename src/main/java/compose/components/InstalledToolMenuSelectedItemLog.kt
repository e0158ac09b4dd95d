/*
 * Fills a popup telemetry event for a mouse choice in the installed-tool menu, recording which
 * item was picked.
 */
package compose.components

import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.fus.FusFieldDescriptions

internal class InstalledToolMenuSelectedItemLog(
    private val item: FusEnums.UISelectedItem,
) : (FusFieldDescriptions.UIPopupEvent) -> Unit {
    override fun invoke(log: FusFieldDescriptions.UIPopupEvent) {
        log.generator = FusEnums.UIGenerator.MOUSE
        log.manuallyInstalled = false
        log.action = FusEnums.UIAction.ACTION
        // The chosen item is fixed when the logger is built, so each menu item needs its own
        // instance.
        log.selectedItem = item
    }
}
