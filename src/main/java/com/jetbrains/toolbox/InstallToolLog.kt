/*
 * Callable that fills ToolActionInstall parameters for an install event, converting the tool
 * string to an ApplicationType and the build string to a BuildNumber.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.feed.ApplicationType
import com.jetbrains.toolbox.fus.FusFieldDescriptions.ToolActionInstall

internal class InstallToolLog(
    private val id: Int,
    private val tool: String,
    private val stage: String,
    private val build: String,
    private val result: String,
    private val externalTrigger: Boolean,
) : (ToolActionInstall) -> Unit {
    override fun invoke(params: ToolActionInstall) {
        params.id = id
        params.product = ApplicationType(tool)
        params.stage = stage
        params.build = BuildNumber(build)
        params.result = result
        // The external trigger flag is copied as given.
        params.externalTrigger = externalTrigger
    }
}
