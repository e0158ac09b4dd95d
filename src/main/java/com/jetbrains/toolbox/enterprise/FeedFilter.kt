/*
 * Serializable wrapper holding the list of tool entries, each an application type and build.
 */
package com.jetbrains.toolbox.enterprise

import kotlinx.serialization.Serializable

@Serializable
data class FeedFilter(
    val tools: List<FilteredTool>
)
