/*
 * Declares load and save per channel, with overloads that accept a feed item and forward its
 * channel.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.ChannelSettings

interface ChannelSettingsManagerBase {

  suspend fun loadChannelSettings(channel: LocalChannel): ChannelSettings?

  suspend fun saveChannelSettings(channel: LocalChannel, settings: ChannelSettings?)

  suspend fun loadChannelSettings(item: LocalFeedItem): ChannelSettings? =
    loadChannelSettings(item.channel)

  suspend fun saveChannelSettings(item: LocalFeedItem, settings: ChannelSettings?) =
    saveChannelSettings(item.channel, settings)

  /**
   * Load, mutate and save are separate calls. A missing or unreadable entry is replaced by a bare
   * ChannelSettings() before the update runs.
   */
  suspend fun updateSettings(channel: LocalChannel, update: (ChannelSettings) -> Unit) {
    val settings = loadChannelSettings(channel) ?: ChannelSettings()
    update(settings)
    saveChannelSettings(channel, settings)
  }
}
