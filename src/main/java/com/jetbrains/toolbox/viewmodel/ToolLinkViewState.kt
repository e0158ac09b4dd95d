/*
 * Immutable view state for one link of a tool: its type, text and URL.
 */
package com.jetbrains.toolbox.viewmodel

import com.jetbrains.toolbox.feed.ApplicationType

data class ToolLinkViewState(
    val toolId: ApplicationType,
    val type: String,
    val text: String,
    val url: String
)
