/*
 * Serializable pairing of one tool build with the channel it belongs to.
 */
package com.jetbrains.toolbox.model

import kotlinx.serialization.Serializable

@Serializable
data class ToolInstance(
  val build: ToolBuild,
  val channel: Channel
)
