/*
 * Launches a tool on Linux through the shared executeCommand logic, logging a warning and
 * returning when no command is set.
 */
package com.jetbrains.toolbox.managers.launcher

import com.jetbrains.toolbox.interop.Processes

import org.tinylog.kotlin.Logger

class LinuxToolLauncher(override val processes: Processes = Processes) : ToolLauncher {
  override fun launch(toolParameters: ToolParameters, processParameters: ProcessParameters) {
    if (toolParameters.command == null) {
      Logger.warn("Could not launch tool, command is not specified")
      return
    }
    executeCommand(toolParameters, processParameters)
  }
}
