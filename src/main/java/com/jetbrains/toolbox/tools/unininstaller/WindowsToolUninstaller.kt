/*
 * Uninstalls a tool on Windows through tryUninstall, which canUninstall and uninstall both call.
 * It refuses while any running process path lies under the installation folder, then treats a
 * failed atomic move of the folder as the folder being in use. The check stops after the move; the
 * real uninstall moves the folder to a timestamped sibling and deletes that.
 */
package com.jetbrains.toolbox.tools.unininstaller

import com.jetbrains.toolbox.interop.Win32Integration
import com.jetbrains.toolbox.manager.tool.ToolUninstaller
import com.jetbrains.toolbox.manager.tool.UninstallResult
import com.jetbrains.toolbox.model.ToolInstance
import kotlinx.datetime.Clock
import okio.FileSystem
import okio.Path
import org.tinylog.kotlin.Logger

class WindowsToolUninstaller(private val fileSystem: FileSystem = FileSystem.SYSTEM) : ToolUninstaller {
  override suspend fun canUninstall(toolInstance: ToolInstance): UninstallResult {
    return tryUninstall(toolInstance, true)
  }

  override suspend fun uninstall(toolInstance: ToolInstance): UninstallResult {
    return tryUninstall(toolInstance, false)
  }

  /**
   * Find the paths of all running processes related to the given installDir
   */
  private fun listPathsOfRelatedProcesses(installDir: Path): List<String> {
    // Compares raw path strings as a case-sensitive prefix, not by path components.
    return Win32Integration
      .listPathsOfWindowsRunningProcesses()
      .filter { it.startsWith(installDir.toString()) }
  }

  private fun removeDir(toolDir: Path): UninstallResult {
    Logger.info("Removing directory $toolDir")
    try {
      // The move has already happened, so a failure here leaves a partial folder under the
      // .remove- name, not at the install path.
      fileSystem.deleteRecursively(toolDir)
    } catch (t: Throwable) {
      Logger.error("Cannot remove $toolDir: ${t.message}")
      return UninstallResult.Blocked("can't remove the tool directory $toolDir")
    }

    return UninstallResult.Success
  }

  private fun tryUninstall(
    toolInstance: ToolInstance,
    @Suppress("SameParameterValue") onlyCheckUninstallPossibility: Boolean
  ): UninstallResult {
    val installDir = toolInstance.channel.installationFolder

    // Checked before any move, so a tool with a live process is reported as Running and left
    // untouched.
    listPathsOfRelatedProcesses(installDir).let {
      if (it.isNotEmpty()){
        Logger.info("Detected running processes with our application path: $it. Can't uninstall")
        return UninstallResult.Running
      }
    }

    // In check mode the target is the folder itself, and success of the move alone answers whether
    // uninstalling is possible.
    val targetDirToDelete: Path = if (onlyCheckUninstallPossibility) {
      installDir
    } else {
      // The epoch-millisecond suffix keeps repeated removals of the same folder from colliding
      // beside it; staying on its volume lets the move succeed.
      installDir.parent!!.resolve("${installDir.name}.remove-${Clock.System.now().toEpochMilliseconds()}")
    }

    try {
      fileSystem.atomicMove(source = installDir, target = targetDirToDelete)
    } catch (t: Throwable) {
      Logger.info("Failed to move $installDir into $targetDirToDelete")
      return UninstallResult.Blocked("another process uses the tool directory $installDir")
    }
    Logger.info("Succeeded to move $installDir to $targetDirToDelete")

    // Check mode returns here, so removeDir runs only for a real uninstall.
    if (onlyCheckUninstallPossibility) {
      return UninstallResult.Success
    }

    return removeDir(targetDirToDelete)
  }

}
