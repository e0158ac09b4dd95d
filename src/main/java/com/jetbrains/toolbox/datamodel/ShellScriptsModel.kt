package com.jetbrains.toolbox.datamodel

import kotlinx.serialization.Serializable

/**
 * Shell launcher of an installed tool: whether it has one, the folder, and its default and chosen
 * names.
 */
@Serializable
data class ShellScriptsModel(
    val isEnabled: Boolean,
    val isCustom: Boolean,
    val location: String? = null,
    val defaultName: String? = null,
    val name: String? = null,
)
