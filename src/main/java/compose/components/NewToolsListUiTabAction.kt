/*
 * Fills a statistics tab-action record as a launch event, using the generator and tool type set at
 * construction. It changes the record passed in and returns nothing.
 */
package compose.components

import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.fus.FusFieldDescriptions

internal class NewToolsListUiTabAction(
    private val eventGenerator: FusEnums.UIGenerator,
    private val eventType: FusEnums.ToolType
) : (FusFieldDescriptions.UITabAction) -> Unit {

    override fun invoke(tabAction: FusFieldDescriptions.UITabAction) {
        tabAction.action = FusEnums.UIAction.LAUNCH
        tabAction.generator = eventGenerator
        tabAction.type = eventType
    }
}
