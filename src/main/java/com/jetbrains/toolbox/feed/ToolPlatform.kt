/*
 * A pair of operating system and free-text architecture that a feed tool names.
 */
package com.jetbrains.toolbox.feed

import kotlinx.serialization.Serializable

@Serializable
data class ToolPlatform(val os: RemoteOs, val arch: String)
