/*
 * Channel-settings edit that records an auto-installed enterprise plugin with its URL, its id and
 * the name of the folder it went into.
 */
package com.jetbrains.toolbox.enterprise

import com.jetbrains.toolbox.datamodel.ChannelSettings
import com.jetbrains.toolbox.datamodel.EnterpriseInstalledPlugin
import java.io.File

/**
 * Usable wherever a (ChannelSettings) -> Unit edit is expected; it changes only the settings
 * object it is given.
 */
internal class RecordInstalledEnterprisePlugin(
    private val plugin: EnterpriseSettingsResponse.PluginInstallData,
    private val pluginFolder: File,
): (ChannelSettings) -> Unit {
    override fun invoke(channelSettings: ChannelSettings) {
        // Only the folder's last path segment is kept, not its full path.
        val installedInfo = EnterpriseInstalledPlugin(plugin.url, plugin.pluginId, pluginFolder.name)
        // Replaces any earlier record for the same plugin id, so each id appears once and the new
        // record goes last.
        channelSettings.enterpriseInstalledPlugins = (channelSettings.enterpriseInstalledPlugins.filter { it.pluginId != plugin.pluginId } + installedInfo)
    }
}
