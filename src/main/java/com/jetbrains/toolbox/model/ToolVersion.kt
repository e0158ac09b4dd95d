/*
 * Serializable tool and version pair whose display name is the tool name, a space, then the
 * version name.
 */
package com.jetbrains.toolbox.model

import kotlinx.serialization.Serializable

@Serializable
data class ToolVersion(private val tool: Tool, private val version: TVersion) {
    val displayName get() = "${tool.name} ${version.name}"
}
