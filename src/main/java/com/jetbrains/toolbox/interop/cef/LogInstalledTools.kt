/*
 * Writes the installed tools to the info log, one line each with display name, installation folder
 * and update quality, between two framing lines.
 */
package com.jetbrains.toolbox.interop.cef

import com.jetbrains.toolbox.model.ToolInstance
import org.tinylog.kotlin.Logger

internal suspend fun logInstalledTools(tools: List<ToolInstance>) {
  // An empty list logs nothing, not even the frame.
  if (tools.isNotEmpty()) {
    Logger.info { "=== Installed Tools ===" }
    tools.forEach { install ->
      Logger.info { "${install.build.displayName} at ${install.channel.installationFolder} [updates to: ${install.channel.qualityFilter.quality.name}]" }
    }
    Logger.info { "=======================" }
  }
}
