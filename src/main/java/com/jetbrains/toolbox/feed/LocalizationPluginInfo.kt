/*
 * URL of one localization plugin, used as the values of IntelliJPlatformData.localizationPlugins.
 */
package com.jetbrains.toolbox.feed

import kotlinx.serialization.Serializable

@Serializable
data class LocalizationPluginInfo(val url: String)
