/*
 * Callable that copies a reinstall event into ToolActionReinstall parameters, converting the tool
 * to an ApplicationType and the old and new build strings to BuildNumber values.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.feed.ApplicationType
import com.jetbrains.toolbox.fus.FusFieldDescriptions.ToolActionReinstall

internal class ReinstallToolLog(
    private val id: Int,
    private val tool: String,
    private val stage: String,
    private val oldBuild: String,
    private val newBuild: String,
    private val isUpdateAll: Boolean,
    private val result: String,
) : (ToolActionReinstall) -> Unit {
    override fun invoke(params: ToolActionReinstall) {
        params.id = id
        params.product = ApplicationType(tool)
        params.stage = stage
        params.old = BuildNumber(oldBuild)
        params.new = BuildNumber(newBuild)
        // The update-all flag and result are copied unchanged alongside the converted fields.
        params.isUpdateAll = isUpdateAll
        params.result = result
    }
}
