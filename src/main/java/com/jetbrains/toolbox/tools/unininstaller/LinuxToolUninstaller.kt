/*
 * Uninstalls a tool on Linux: uninstall first asks canUninstall, which refuses while any process
 * in /proc runs an executable from the installation folder, then renames that folder into a new
 * temporary sibling and deletes it there on the IO dispatcher. Failures yield Blocked results
 * instead of exceptions.
 */
package com.jetbrains.toolbox.tools.unininstaller

import com.jetbrains.toolbox.div
import com.jetbrains.toolbox.manager.tool.ToolUninstaller
import com.jetbrains.toolbox.manager.tool.UninstallResult
import com.jetbrains.toolbox.model.ToolInstance
import java.io.File
import java.nio.file.AccessDeniedException
import java.nio.file.Files
import kotlin.io.deleteRecursively
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okio.FileSystem
import org.tinylog.kotlin.Logger

class LinuxToolUninstaller(
  private val fileSystem: FileSystem = FileSystem.SYSTEM
) : ToolUninstaller {

  /**
   * Keeps only all-digit /proc entries, the per-process directories; matches requires the whole
   * name to fit.
   */
  private val pidRegex = "\\d+".toRegex()

  override suspend fun uninstall(toolInstance: ToolInstance): UninstallResult {
    val check = canUninstall(toolInstance)
    if (check != UninstallResult.Success) {
      return check
    }
    val installationFolder = toolInstance.channel.installationFolder.toFile()
    return withContext(Dispatchers.IO) {
      // The temp directory is created first, beside the tool so that the rename stays on one
      // filesystem, so the rename has an empty target.
      val tmpRemoveDestination = Files.createTempDirectory(installationFolder.parentFile.toPath(), installationFolder.name).toFile()
      // Stays Blocked unless both the rename and the full recursive delete succeed; a thrown
      // exception also leaves it unchanged.
      var uninstallResult: UninstallResult = UninstallResult.Blocked("unknown")
      try {
        // rename the installation dir to a temp dir and remove it from there
        if (installationFolder.renameTo(tmpRemoveDestination)) {
          val success = tmpRemoveDestination.deleteRecursively()
          if (success) {
            uninstallResult = UninstallResult.Success
          }
        } else {
          // Only the empty temp directory is removed here, so the tool folder stays where it was.
          tmpRemoveDestination.delete()
        }
      } catch (e: Exception) {
        Logger.error(e)
      }
      uninstallResult
    }
  }

  override suspend fun canUninstall(toolInstance: ToolInstance): UninstallResult {
    val installationFolder = toolInstance.channel.installationFolder.toFile()
    val toolRunning = isRunning(installationFolder)
    return if(toolRunning) UninstallResult.Running else UninstallResult.Success
  }

  private fun isRunning(dir: File) : Boolean {
    // An unreadable /proc counts as nothing running.
    val pidDirs = File("/proc").listFiles()?.map { it.name }?.filter { it.matches(pidRegex) } ?: return false

    val result = pidDirs.any {
      try {
        val path = (File("/proc") / it / "exe").toPath()
        // Follows the exe link to the real binary; other users' processes typically throw
        // AccessDeniedException, which counts as not matching.
        val resolved = path.toRealPath()
        // Path.startsWith compares whole name components, so a binary under /opt/tool2 is not
        // under /opt/tool.
        resolved.startsWith(dir.absolutePath)
      } catch (ignored: AccessDeniedException) {
        false
      } catch (e: Exception) {
        Logger.warn(e)
        false
      }
    }
    return result
  }

}
