/*
 * Gets a localization plugin's archive by passing its URL and progress to downloadPlugin, which
 * returns the file or null.
 */
package com.jetbrains.toolbox.i18n

import com.jetbrains.toolbox.ActionProgress
import com.jetbrains.toolbox.feed.LocalizationPluginInfo
import java.io.File

internal suspend fun LocalizationApplicationHandler.pluginZip(plugin: LocalizationPluginInfo, actionProgress: ActionProgress): File? {
    return downloadPlugin(plugin.url, actionProgress)
}
