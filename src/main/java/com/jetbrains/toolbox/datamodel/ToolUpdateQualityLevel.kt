/*
 * One quality option with its selected flag and channel settings, which may be null.
 */
package com.jetbrains.toolbox.datamodel

import com.jetbrains.toolbox.feed.ApplicationQuality

data class ToolUpdateQualityLevel(
    val selected: Boolean,
    val item: ApplicationQuality,
    val settings: ChannelSettings?
)
