/*
 * Plugin id paired with the folder it sits in, when known.
 */
package com.jetbrains.toolbox.datamodel

import kotlinx.serialization.Serializable

@Serializable
data class PluginInfo(val pluginId: String, val folderName: String?)
