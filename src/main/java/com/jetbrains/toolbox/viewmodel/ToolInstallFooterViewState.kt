/*
 * Immutable view state for a tool's install footer, where progress may be null.
 */
package com.jetbrains.toolbox.viewmodel

import com.jetbrains.toolbox.ActionProgress

data class ToolInstallFooterViewState(
    val toolName: String,
    val versionName: String,
    val installed: Boolean,
    val progress: ActionProgress?,
    val distributionId: DistributionId,
    val displayVersion: Boolean
)
