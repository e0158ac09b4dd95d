/*
 * Deserialized per-tool plugin policy: plugins to auto-install, each with a download URL and id,
 * and plugin ids to disable or leave enabled.
 */
package com.jetbrains.toolbox.enterprise

import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.feed.ApplicationType
import kotlinx.serialization.Serializable

/**
 * The server's reply to /api/tools/settings: the plugin policy for each requested tool.
 */
@Serializable
class EnterpriseSettingsResponse(val tools: List<Tool>) {
    /**
     * One entry per tool and build; either option block may be absent.
     */
    @Serializable
    class Tool(
        val appType: ApplicationType,
        val build: BuildNumber,
        val enabledPlugins: EnabledPluginOptions? = null,
        val disabledPlugins: DisabledPluginOptions? = null,
    )

    @Serializable
    class EnabledPluginOptions(val autoInstalledPlugins: List<PluginInstallData>? = null)

    @Serializable
    data class PluginInstallData(val url: String, val pluginId: String)

    /**
     * Both lists default to empty. WriteEnterpriseDisabledPlugins copies them into the channel
     * settings unchanged.
     */
    @Serializable
    class DisabledPluginOptions(
        val disabledPluginIds: List<String> = emptyList(),
        val notDisabledPluginIds: List<String> = emptyList(),
    )
}
