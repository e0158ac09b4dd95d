/*
 * Immutable view state that groups an installed tool's channel, application type, build, settings
 * and about sections.
 */
package com.jetbrains.toolbox.viewmodel

import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.feed.ApplicationType

/**
 * The private title is not readable from outside, but it still counts in equals, hashCode and
 * copy.
 */
data class InstalledToolMetaViewState(
    val channelId: ChannelId,
    val applicationType: ApplicationType,
    val build: BuildNumber,
    private val title: String,
    val settings: InstalledToolSettingsViewState,
    val about: InstalledToolAboutViewState,
)
