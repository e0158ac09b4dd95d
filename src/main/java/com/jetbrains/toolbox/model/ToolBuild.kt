/*
 * Serializable tool, version and build triple with two derived getters.
 */
package com.jetbrains.toolbox.model

import kotlinx.serialization.Serializable

@Serializable
data class ToolBuild(
  val tool: Tool,
  val version: TVersion,
  val build: TBuild
) {
  /**
   * Rebuilt on every read as tool name, version name, then the build id in parentheses.
   */
  val displayName: String
    get() = "${tool.name} ${version.name} (${build.id})"

    val toolVersion: ToolVersion
        get() = ToolVersion(tool, version)
}
