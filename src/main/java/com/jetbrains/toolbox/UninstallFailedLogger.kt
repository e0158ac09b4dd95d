/*
 * Fills an uninstall event builder for a failed uninstall from the local item; manuallyInstalled
 * is taken from isDetected.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.fus.FusFieldDescriptions

import kotlin.Unit

class UninstallFailedLogger(
    private val local: LocalFeedItem
) : (FusFieldDescriptions.ToolActionUninstall) -> Unit {
    override fun invoke(builder: FusFieldDescriptions.ToolActionUninstall) {
        builder.product = local.applicationType
        builder.build = local.feedItem.build
        // Only this value differs from UninstallSucceededLogger.
        builder.result = "failed"
        builder.manuallyInstalled = local.isDetected
    }
}
