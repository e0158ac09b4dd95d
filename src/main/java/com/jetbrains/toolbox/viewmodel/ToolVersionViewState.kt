/*
 * Immutable view state for one selectable version of a tool, pairing its release facts with
 * install status and an install footer.
 */
package com.jetbrains.toolbox.viewmodel

import com.jetbrains.toolbox.ActionProgress
import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.feed.ApplicationType
import com.jetbrains.toolbox.feed.WhatsNew
import kotlinx.datetime.LocalDateTime

/**
 * Release date, release notes and progress are nullable, so any consumer must handle a version
 * that has none of them.
 */
data class ToolVersionViewState(
  val toolId: ApplicationType,
  val toolName: String,
  val versionName: String,
  val released: LocalDateTime?,
  val buildNumber: BuildNumber,
  val distributionId: DistributionId,
  val isDefault: Boolean,
  val isInstalled: Boolean,
  val whatsNew: WhatsNew?,
  val progress: ActionProgress?,
  val installFooter: ToolInstallFooterViewState
) {
}
