/*
 * Writes one tool-settings FUS event: the field, its boolean state converted through
 * FusEnums.State.of, and the amount. A null amount leaves that field unset.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.fus.FusFieldDescriptions

class ToolSettingsStateLambda(
    private val field: FusEnums.ToolSettingsField,
    private val state: Boolean,
    private val amount: Int?
) : (FusFieldDescriptions.ToolSettings) -> Unit {
    override fun invoke(tool: FusFieldDescriptions.ToolSettings) {
        tool.field = field
        tool.state = FusEnums.State.of(state)
        if (amount != null)
            tool.amount = amount
    }
}
