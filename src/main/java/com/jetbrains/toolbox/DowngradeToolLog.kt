/*
 * Callable that copies a downgrade event's id, stage, result and tool into
 * ToolActionWithProgressFromTo parameters, wrapping the tool as an ApplicationType and both builds
 * as BuildNumber.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.feed.ApplicationType
import com.jetbrains.toolbox.fus.FusFieldDescriptions.ToolActionWithProgressFromTo

internal class DowngradeToolLog(
    private val id: Int,
    private val tool: String,
    private val stage: String,
    private val fromBuild: String,
    private val toBuild: String,
    private val result: String,
) : (ToolActionWithProgressFromTo) -> Unit {
    override fun invoke(params: ToolActionWithProgressFromTo) {
        params.id = id
        params.product = ApplicationType(tool)
        params.stage = stage
        // Each invoke builds new ApplicationType and BuildNumber values from the stored strings.
        params.from = BuildNumber(fromBuild)
        params.to = BuildNumber(toBuild)
        params.result = result
    }
}
