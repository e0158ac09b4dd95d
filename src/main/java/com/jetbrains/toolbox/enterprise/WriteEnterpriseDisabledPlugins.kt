/*
 * Channel-settings edit that stores the server's lists of disabled and not-disabled plugin ids.
 */
package com.jetbrains.toolbox.enterprise

import com.jetbrains.toolbox.datamodel.ChannelSettings

/**
 * Holds the server options and applies them each time it is invoked as a (ChannelSettings) ->
 * Unit.
 */
internal class WriteEnterpriseDisabledPlugins(
    private val disabledPluginOptions: EnterpriseSettingsResponse.DisabledPluginOptions,
): (ChannelSettings) -> Unit {
    override fun invoke(channelSettings: ChannelSettings) {
        // Both lists are overwritten wholesale from the server options rather than merged with the
        // stored ones.
        channelSettings.enterpriseDisabledPluginIds = disabledPluginOptions.disabledPluginIds
        channelSettings.enterpriseNotDisabledPluginIds = disabledPluginOptions.notDisabledPluginIds
    }
}
