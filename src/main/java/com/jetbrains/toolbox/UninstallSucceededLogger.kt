/*
 * Fills an uninstall event builder for a successful uninstall, taking the product, build and
 * detection flag from the local item.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.fus.FusFieldDescriptions

import kotlin.Unit

class UninstallSucceededLogger(
    private val local: LocalFeedItem
) : (FusFieldDescriptions.ToolActionUninstall) -> Unit {
    override fun invoke(builder: FusFieldDescriptions.ToolActionUninstall) {
        builder.product = local.applicationType
        builder.build = local.feedItem.build
        // Only this field differs from UninstallFailedLogger.
        builder.result = "succeeded"
        builder.manuallyInstalled = local.isDetected
    }
}
