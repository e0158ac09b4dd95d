/*
 * Serializable record of an installed plugin; url is serialized but private to the class.
 */
package com.jetbrains.toolbox.datamodel

import kotlinx.serialization.Serializable

@Serializable
data class EnterpriseInstalledPlugin(
    private val url: String,
    val pluginId: String,
    val unpackedPluginFolderName: String
)
