/*
 * start first checks that the build's directory exists and that the build may be uninstalled. It
 * then asks checkRunningApplications whether any process uses the directory and which directory to
 * remove, and only after that deletes anything. Every refusal is thrown through errorResult with a
 * message for the user; a directory that is already missing is not an error.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.feed.logic.getPresentableFullNameAndVersion
import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.interop.Processes
import java.io.File
import org.tinylog.kotlin.Logger

/**
 * Uninstalls one build: refuses while a process runs from it, then removes it from the disk. A
 * detected Windows install is removed by its own uninstaller.
 */
class ApplicationUninstallAction(private val item: LocalFeedItem, private val progress: ActionProgress) {
  suspend fun start() {
    progress.update(trl("Uninstalling…"), false)
    val installDir = File(item.installDir)
    // A directory that is already gone counts as uninstalled; only a warning is logged.
    if (!installDir.exists()) {
      Logger.warn("Nothing to uninstall. Directory $installDir does not exist")
      return
    }
    if (!item.canBeUninstalled()) {
      errorResult("${item.feedItem.name} cannot be uninstalled")
    }
    // checkRunningApplications' message starts with a space, so the item's name and version are
    // prefixed to it, giving "<name and version> is running. Please close it and try again."
    val applicationDir = try {
      checkRunningApplications(installDir, item.isDetected)
    } catch (t: Throwable) {
      errorResult("${item.feedItem.getPresentableFullNameAndVersion()}${t.message}", t)
    }
    val uninstaller = item.uninstaller
    // A detected Windows install with an uninstaller runs that uninstaller from its own folder and
    // returns; neither the marker nor the directory is touched here.
    if (item.isDetected && OS.isWindows && uninstaller != null) {
      Processes.executeProcessAndWait(File(uninstaller), emptyList(), File(uninstaller).parentFile)
      return
    }
    // The feed item marker goes first, then the whole directory; a delete that does not complete
    // throws.
    item.getFeedItemFile().delete()
    if (!applicationDir.deleteRecursively()) {
      errorResult("Failed to remove $applicationDir")
    }
  }

  companion object {
    /**
     * Throws when a process runs from [installDir] or holds it as its working directory; returns
     * the directory to remove: the .app bundle of a detected macOS install, else [installDir].
     */
    fun checkRunningApplications(installDir: File, detected: Boolean): File {
      // The canonical path resolves links, so processes are matched against the real location.
      val path = installDir.canonicalPath
      // A process started from the path and a process with its working directory there both count
      // as running.
      if (Processes.scanForProcessesFromPath(listOf(path)) || Processes.scanProcPidCwd(listOf(path))) {
        errorResult(" is running. Please close it and try again.")
      }
      // A detected macOS install not given as a .app path is resolved to the bundle under it.
      return if (detected && OS.isMac && !path.endsWith(".app")) getMacAppUnderDirectory(installDir) else installDir
    }
  }
}
