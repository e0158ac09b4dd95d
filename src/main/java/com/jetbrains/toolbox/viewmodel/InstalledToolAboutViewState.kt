/*
 * Holds the about-page data for one installed tool on a channel: its identity, icon, version,
 * links, whether to offer other versions, and optional what's-new details.
 */
package com.jetbrains.toolbox.viewmodel

import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.feed.ApplicationType
import com.jetbrains.toolbox.feed.DataUrl
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolViewState

/**
 * channelId is private, yet it still takes part in equals, hashCode and copy.
 */
data class InstalledToolAboutViewState(
  val toolId: ApplicationType,
  private val channelId: ChannelId,
  val toolName: String,
  val icon: DataUrl?,
  val versionName: String,
  val buildNumber: BuildNumber,
  val links: List<ToolLinkViewState>,
  val allowOtherVersionsLink: Boolean,
  val whatsNewInToolViewState: InstalledToolViewState.WhatsNewInToolViewState?,
  )
