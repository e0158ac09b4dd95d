/*
 * Fills a self-update usage event with values captured at construction, marking the product as
 * Toolbox and recording a move from the running build to the given target build.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.fus.FusFieldDescriptions

internal class LogUpdateSelf(
  private val id: Int,
  private val stage: String,
  private val isAutoUpdate: Boolean,
  private val build: String,
  private val result: String?
) : (FusFieldDescriptions.ToolActionUpdate) -> Unit {
  override fun invoke(event: FusFieldDescriptions.ToolActionUpdate) {
    event.id = id
    event.product = WellKnownApplications.toolbox
    event.stage = stage
    event.isAutoUpdate = isAutoUpdate
    event.from = Build.buildNumber
    event.to = BuildNumber(build)
    event.result = result
  }
}
