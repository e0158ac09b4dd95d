/*
 * Fills a usage-statistics tool action record for opening the what's-new link by mouse, tagged
 * with the UI source given at construction.
 */
package compose.components

import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.fus.FusFieldDescriptions
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolViewState

// from: WhatsNewInToolLink
internal class WhatsNewInToolLinkAction(
    private val sourceForFUS: FusEnums.UISource,
    private val tool: InstalledToolViewState,
    private val updateItem: InstalledToolViewState.UpdateItem?,
) : (FusFieldDescriptions.UIToolAction) -> Unit {
    override fun invoke(log: FusFieldDescriptions.UIToolAction) {
        log.action = FusEnums.UIAction.OPEN
        log.generator = FusEnums.UIGenerator.MOUSE
        log.source = sourceForFUS
        // Logs the update's build number when the update item, its distribution id and build
        // number are all present, otherwise the installed tool's build.
        log.withTool(tool.toolId, updateItem?.distributionId?.buildNumber ?: tool.build)
    }
}
