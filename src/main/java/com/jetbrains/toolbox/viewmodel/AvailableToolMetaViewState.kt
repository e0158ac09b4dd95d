/*
 * Carries the overview, version list and install footer view states for one available tool, with
 * its id and name.
 */
package com.jetbrains.toolbox.viewmodel

import com.jetbrains.toolbox.feed.ApplicationType

data class AvailableToolMetaViewState(
  private val toolId: ApplicationType,
  private val toolName: String,
  val toolOverview: ToolOverviewViewState,
  val toolVersions: List<ToolVersionViewState>,
  val installFooter: ToolInstallFooterViewState
)
