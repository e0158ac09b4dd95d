/*
 * Deserialized IntelliJ section of a feed entry. It covers the product code, default config
 * folders, heap and VM options, the authenticated plugin repository, localization plugins, config
 * and directory patterns, the launcher script name and the startup window class. Every field has a
 * default or is nullable, so an entry that leaves parts of the section out still parses.
 */
package com.jetbrains.toolbox.feed

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * IntelliJ-platform part of a feed entry ("intellij_platform").
 */
@Serializable
data class IntelliJPlatformData(
    @SerialName("product_code")
    val productCode: IntelliJProductCode = IntelliJProductCode(""),
    @SerialName("default_config_directories")
    val defaultConfigDirectories: DefaultConfigDirectories = DefaultConfigDirectories(),
    @SerialName("default_xmx")
    val defaultXmx: String = "",
    @SerialName("vmoptions_content")
    val vmoptionsContent: String = "",
    @SerialName("user_vmoptions")
    val userVmOptions: String = "",
    @SerialName("incompatible_vmoptions")
    val incompatibleVmoptions: List<String> = emptyList(),
    @SerialName("toolbox_authenticated_plugins_url")
    val toolboxAuthenticatedPluginsUrl: IntelliJAuthenticatedPluginsRepoInfo? = null,
    @SerialName("localization_plugins")
    val localizationPlugins: Map<String, LocalizationPluginInfo> = emptyMap(),
    val config: List<IntelliJConfiguration> = emptyList(),
    @SerialName("directory_patterns")
    val directoryPatterns: List<String> = emptyList(),
    @SerialName("shell_script_name")
    val shellScriptName: String? = null,
    @SerialName("startup_wm_class")
    val startupWmClass: String? = null,
) {
    /**
     * Maps the idea.*.path keys used in the feed to short names; each one is empty when the feed
     * leaves it out.
     */
    @Serializable
    data class DefaultConfigDirectories(
        @SerialName("idea.system.path") val system: String = "",
        @SerialName("idea.config.path") val config: String = "",
        @SerialName("idea.plugins.path") val plugins: String = "",
        @SerialName("idea.log.path") val logs: String = "",
    )
}
