/*
 * Declares the per-platform launch entry point and shared helpers that start a resolved executable
 * through the injected Processes object. Waiting launches block until exit, while others are
 * forked. executeCommand puts tool arguments before process arguments.
 */
package com.jetbrains.toolbox.managers.launcher

import com.jetbrains.toolbox.getPathUnderRootDirectory
import com.jetbrains.toolbox.interop.Processes

import java.io.File

interface ToolLauncher {
  fun launch(toolParameters: ToolParameters, processParameters: ProcessParameters = ProcessParameters())

  val processes: Processes

  fun executeProcess(
    file: File,
    processParameters: ProcessParameters
  ) {
    // The executable's parent folder becomes the working directory.
    val workingDir = File(file.parent)

    // Only the non-waiting fork call receives the run-as mode.
    if (processParameters.wait) {
      processes.executeProcessAndWait(file, processParameters.arguments, workingDir, processParameters.additionalEnvironment)
    } else {
      processes.forkProcessNoWait(file, processParameters.arguments, workingDir, processParameters.additionalEnvironment, processParameters.asAdmin)
    }
  }

  /**
   * Runs the tool's command, resolved under its installation folder, if a command is set.
   */
  fun executeCommand(toolParameters: ToolParameters, processParameters: ProcessParameters) {
    toolParameters.command?.let { command ->
      val absoluteExecPath = getPathUnderRootDirectory(toolParameters.installationFolder.toFile(), command)

      executeProcess(absoluteExecPath, processParameters.copy(arguments = toolParameters.arguments + processParameters.arguments))
    }
  }
}
