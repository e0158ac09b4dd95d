/*
 * Serializable pair of local tool instances and remote builds; both lists default to empty, so
 * omitted fields still deserialize.
 */
package com.jetbrains.toolbox.manager

import com.jetbrains.toolbox.model.ToolBuild
import com.jetbrains.toolbox.model.ToolInstance
import kotlinx.serialization.Serializable

@Serializable
data class Cache(
    val local: List<ToolInstance> = emptyList(),
    val remote: List<ToolBuild> = emptyList(),
)
