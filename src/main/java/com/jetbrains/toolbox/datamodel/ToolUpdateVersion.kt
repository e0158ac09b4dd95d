/*
 * Pairs a selection flag with optional, privately held channel settings.
 */
package com.jetbrains.toolbox.datamodel

/**
 * Private settings still count in equals, hashCode and toString.
 */
data class ToolUpdateVersion(val selected: Boolean, private val settings: ChannelSettings?)
