package com.jetbrains.toolbox.datamodel

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * Settings of one installed channel of a tool (its .channel.settings.json).
 */
@Serializable
data class ChannelSettings(
    var filter: UpdateFilter = UpdateFilter(),
    @SerialName("custom_name")
    var customName: String? = null,
    @SerialName("shell_script")
    var shellScript: String? = null,
    @SerialName("install_automatically")
    var installAutomatically: Boolean = false,
    @SerialName("installed_via_link")
    var installedViaLink: Boolean = false,
    @SerialName("run_as_admin")
    var runAsAdmin: Boolean = false,
    var ordering: List<ChannelItemOrdering>? = null,
    @SerialName("localization_plugin_file_name")
    var localizationPluginFileName: String? = null,
    @SerialName("enterprise_installed_plugins")
    var enterpriseInstalledPlugins: List<EnterpriseInstalledPlugin> = emptyList(),
    @SerialName("enterprise_disabled_plugin_ids")
    var enterpriseDisabledPluginIds: List<String> = emptyList(),
    @SerialName("enterprise_not_disabled_plugin_ids")
    var enterpriseNotDisabledPluginIds: List<String> = emptyList(),
    var enterprise: JsonObject? = null,
    var resharper: ReSharperChannelSettings? = null,
)
