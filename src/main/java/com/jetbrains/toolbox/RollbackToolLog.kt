/*
 * Callable that fills ToolActionFromTo parameters for a rollback with tool, result and the from
 * and to builds.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.feed.ApplicationType
import com.jetbrains.toolbox.fus.FusFieldDescriptions.ToolActionFromTo

internal class RollbackToolLog(
    private val tool: String,
    private val result: String,
    private val fromBuild: String,
    private val toBuild: String,
) : (ToolActionFromTo) -> Unit {
    /**
     * Unlike the other tool logs, it sets no id or stage on the parameters.
     */
    override fun invoke(params: ToolActionFromTo) {
        params.product = ApplicationType(tool)
        params.result = result
        params.from = BuildNumber(fromBuild)
        params.to = BuildNumber(toBuild)
    }
}
