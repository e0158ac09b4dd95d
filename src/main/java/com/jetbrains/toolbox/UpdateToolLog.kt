/*
 * Callable that copies an update event into ToolActionUpdate parameters, converting tool and both
 * builds, and passing the update-all, auto-update, result and patch values through.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.feed.ApplicationType
import com.jetbrains.toolbox.fus.FusFieldDescriptions.ToolActionUpdate

internal class UpdateToolLog(
    private val id: Int,
    private val tool: String,
    private val stage: String,
    private val fromBuild: String,
    private val toBuild: String,
    private val isUpdateAll: Boolean,
    private val isAutoUpdate: Boolean,
    private val result: String,
    private val patch: String,
) : (ToolActionUpdate) -> Unit {
    override fun invoke(params: ToolActionUpdate) {
        params.id = id
        params.product = ApplicationType(tool)
        params.stage = stage
        params.from = BuildNumber(fromBuild)
        params.to = BuildNumber(toBuild)
        params.isUpdateAll = isUpdateAll
        params.isAutoUpdate = isAutoUpdate
        params.result = result
        // The patch constructor argument lands in the patchDetails field.
        params.patchDetails = patch
    }
}
