/*
 * Launches an installed tool on macOS by one of three routes. A background launch runs the
 * executable that the plist helper resolves inside the app directory. Otherwise a set command is
 * run from under the install folder. With no command, the app directory goes to /usr/bin/open. A
 * missing install folder goes to errorResult first.
 */
package com.jetbrains.toolbox.managers.launcher

import com.jetbrains.toolbox.errorResult
import com.jetbrains.toolbox.getPathUnderRootDirectory
import com.jetbrains.toolbox.interop.PlistHelper
import com.jetbrains.toolbox.interop.Processes

import java.io.File

import okio.FileSystem
import okio.Path

class MacOSToolLauncher(
  private val fileSystem: FileSystem = FileSystem.SYSTEM,
  private val pListHelper: PlistHelper = PlistHelper,
  override val processes: Processes = Processes
) : ToolLauncher {
  override fun launch(toolParameters: ToolParameters, processParameters: ProcessParameters) {
    val installationFolder = toolParameters.installationFolder
    val appDirectory = if (fileSystem.exists(installationFolder)) {
      installationFolder.toFile()
    } else {
      errorResult("Application directory not found: $installationFolder")
    }

    val toolArguments = toolParameters.arguments
    val processArguments = processParameters.arguments
    if (processParameters.background) {
      val executable = pListHelper.resolveExecutablePath(appDirectory)
      if (executable != null) {
        // Here tool arguments are kept only when process arguments exist, so tool ["-x"] with
        // process [] gives no arguments at all.
        val allArguments = if (processArguments.isNotEmpty()) {
          toolArguments + processArguments
        } else {
          emptyList()
        }
        return executeProcess(executable, processParameters.copy(arguments = allArguments))
      }
    }
    toolParameters.command?.let { command ->
      val executable = getExecutable(command, installationFolder)
      executeProcess(executable, processParameters.copy(arguments = toolArguments + processArguments))
    } ?: run {
      executeProcess(
        File("/usr/bin/open"),
        processParameters.copy(
          arguments = arguments(appDirectory, processArguments, toolArguments)
        )
      )
    }
  }

  /**
   * Tries the command file under the install path, then the plist-resolved executable, and only
   * when that is null uses getPathUnderRootDirectory.
   */
  private fun getExecutable(command: String, installPath: Path): File {
    val commandPath = installPath.resolve(command)
    return (if (fileSystem.exists(commandPath)) {
      commandPath.toFile()
    } else {
      pListHelper.resolveExecutablePath(installPath.toFile())
    }) ?: getPathUnderRootDirectory(installPath.toFile(), command)
  }


  private fun arguments(
    appDirectory: File,
    processArguments: List<String>,
    toolArguments: List<String>
  ): MutableList<String> {
    val allArguments: MutableList<String> = mutableListOf(
      "-n",
      appDirectory.canonicalPath
    )
    // Words after --args go to the app itself, and tool arguments alone are dropped, so tool ["a"]
    // with process [] gives just [-n, path].
    if (processArguments.isNotEmpty()) {
      allArguments.add("--args")
      allArguments.addAll(toolArguments)
      allArguments.addAll(processArguments)
    }
    return allArguments
  }
}
