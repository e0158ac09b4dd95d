/*
 * Uninstalls a macOS tool in two stages. It first checks for running processes, then renames the
 * bundle to a temp folder beside it and deletes that folder. Any failure after the check returns
 * Blocked.
 */
package com.jetbrains.toolbox.tools.unininstaller

import com.jetbrains.toolbox.interop.Processes
import com.jetbrains.toolbox.manager.tool.ToolUninstaller
import com.jetbrains.toolbox.manager.tool.UninstallResult
import com.jetbrains.toolbox.model.ToolInstance
import java.nio.file.Files
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.tinylog.kotlin.Logger

/**
 * Removes a tool's .app bundle unless a running process was started from it.
 */
class MacOsToolUninstaller : ToolUninstaller {

  override suspend fun uninstall(tool: ToolInstance): UninstallResult {
    val check = canUninstall(tool)
    // A Running result from the check is returned as is, and nothing on disk is touched.
    if (check != UninstallResult.Success) {
      return check
    }
    val bundle = tool.channel.installationFolder.toFile()
    return withContext(Dispatchers.IO) {
      // Moved aside first, so the bundle disappears at once even if the delete fails partway.
      val removeDestination = Files.createTempDirectory(bundle.parentFile.toPath(), bundle.name).toFile()
      try {
        // Success needs both the rename and the complete recursive delete.
        if (bundle.renameTo(removeDestination) && removeDestination.deleteRecursively()) {
          return@withContext UninstallResult.Success
        }
      } catch (e: Exception) {
        Logger.error(e)
      }
      // If the bundle is still in place, the rename failed and the empty temp folder is removed.
      // Otherwise the partly deleted copy is left where it is.
      if (bundle.exists()) removeDestination.delete()
      // The reason is always "unknown", whichever step failed.
      UninstallResult.Blocked("unknown")
    }
  }

  override suspend fun canUninstall(tool: ToolInstance): UninstallResult {
    val bundlePath = tool.channel.installationFolder.toFile().absolutePath
    // The process scan runs on the IO dispatcher. Any process started from under the bundle path
    // makes the result Running.
    val running = withContext(Dispatchers.IO) { Processes.scanForProcessesFromPath(listOf(bundlePath)) }
    return if (running) UninstallResult.Running else UninstallResult.Success
  }
}
