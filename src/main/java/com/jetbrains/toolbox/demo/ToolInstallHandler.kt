/*
 * Installs a chosen distribution by launching a coroutine on the tool manager with its tool id,
 * version name and build number.
 */
package com.jetbrains.toolbox.demo

import com.jetbrains.toolbox.viewmodel.DistributionId
import kotlinx.coroutines.launch

internal class ToolInstallHandler(private val toolboxUi: ToolboxUi) : Function1<DistributionId, Unit> {

    override fun invoke(distribution: DistributionId) {
        toolboxUi.toolManager.launch {
            toolboxUi.toolManager.install(distribution.toolId.value, distribution.versionName, distribution.buildNumber.value)
        }
    }

}
