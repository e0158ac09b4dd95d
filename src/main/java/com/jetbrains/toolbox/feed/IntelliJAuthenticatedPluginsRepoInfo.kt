package com.jetbrains.toolbox.feed

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * VM options that point an IDE at the authenticated plugin repository.
 */
@Serializable
data class IntelliJAuthenticatedPluginsRepoInfo(
    @SerialName("vmoptions_prefixes_to_remove")
    val vmOptionsPrefixesToRemove: List<String> = emptyList(),
    @SerialName("vmoptions_to_add")
    val vmOptionsToAdd: List<String> = emptyList(),
    val auth: Authenticator? = null,
    @SerialName("base_url")
    val baseUrl: String = "",
    @SerialName("plugins_xml_relative_path")
    val pluginsXmlRelativePath: String = "plugins.xml",
)
