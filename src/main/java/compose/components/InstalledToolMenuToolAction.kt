/*
 * Fills a tool-action telemetry event describing a tool opened with the mouse from the tool tab,
 * tied to one remote feed item.
 */
package compose.components

import com.jetbrains.toolbox.datamodel.ApplicationManagerModelRemoteFeedItem
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.fus.FusFieldDescriptions

internal class InstalledToolMenuToolAction(
    private val toolVersion: ApplicationManagerModelRemoteFeedItem,
) : (FusFieldDescriptions.UIToolAction) -> Unit {
    override fun invoke(log: FusFieldDescriptions.UIToolAction) {
        log.action = FusEnums.UIAction.OPEN
        log.generator = FusEnums.UIGenerator.MOUSE
        log.source = FusEnums.UISource.TOOL_TAB
        // Hands the constructor's feed item to the event's withTool after the fixed fields are
        // set.
        log.withTool(toolVersion)
    }
}
