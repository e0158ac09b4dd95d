package com.jetbrains.toolbox.datamodel

import kotlinx.serialization.Serializable

/**
 * Shell launchers of the tools: on or off, and the folder they go to (null for the default one).
 */
@Serializable
data class ShellScriptsSettings(
    val enabled: Boolean = false,
    val location: String? = null,
)
