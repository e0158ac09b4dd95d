/*
 * Keeps a command-line launcher for each installed IntelliJ-platform or Fleet application in the
 * configured shell-links folder. Install, change and refresh events create or replace the
 * launcher, and uninstall deletes it. A ".shellLink" marker file in the channel directory records
 * the last launcher path written, so a stale launcher can be deleted after its name or folder
 * changes. A mutex serializes creation and removal so that the marker and launcher updates from
 * concurrent events never interleave.
 */
package com.jetbrains.toolbox.shell

import com.jetbrains.toolbox.ActionProgress
import com.jetbrains.toolbox.ApplicationHandler
import com.jetbrains.toolbox.LocalFeedItem
import com.jetbrains.toolbox.OS
import com.jetbrains.toolbox.OsShellScriptsManager
import com.jetbrains.toolbox.SettingsManager
import com.jetbrains.toolbox.StandardPaths
import com.jetbrains.toolbox.WellKnownApplications
import com.jetbrains.toolbox.isAllowedFilename
import java.io.File
import java.nio.file.Files
import java.nio.file.Path
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.tinylog.kotlin.Logger

class OSShellLaunchers(
  private val mySelfSettings: SettingsManager,
  private val osShellScriptsManager: OsShellScriptsManager) : ApplicationHandler() {

  override val name: String
    get() = "Shell Scripts"

  private var myLock = Mutex()

  override suspend fun onApplicationInstalled(item: LocalFeedItem, progress: ActionProgress) {
    createShellScript(item)
  }

  override suspend fun onApplicationChanged(item: LocalFeedItem,
                                            previous: LocalFeedItem,
                                            progress: ActionProgress) {
    createShellScript(item)
  }

  /**
   * Removal without uninstall leaves the launcher and marker untouched; only uninstall deletes
   * them.
   */
  override suspend fun onApplicationRemoved(item: LocalFeedItem) {
  }

  override suspend fun onApplicationUninstalled(item: LocalFeedItem, progress: ActionProgress?) {
    removeShellScript(item)
  }

  override suspend fun onApplicationRefresh(item: LocalFeedItem, progress: ActionProgress?) {
    createShellScript(item)
  }

  suspend fun createShellScript(item: LocalFeedItem) {
    myLock.withLock {
      val isIntellij = item.feedItem.intelliJPlatform != null
      val isFleet = item.feedItem.applicationType == WellKnownApplications.fleet
      if (!isIntellij && !isFleet) return
      // Deletes the previously recorded launcher so a renamed script or moved folder leaves no
      // stale file. When the name is unchanged, this also clears the path for createSymbolicLink,
      // which throws if the file already exists.
      loadAndRemoveLinkFile(item)
      val pLinkFilename = resolveLinkFileName(item) ?: return
      val pMarkerFile = resolveMarkerFile(item)

      pMarkerFile.parentFile.mkdirs()
      // The marker is written before the launcher, so a later uninstall can still find the path
      // even if launcher creation fails.
      pMarkerFile.writeText(pLinkFilename)

      val pLinkFile = File(pLinkFilename)
      pLinkFile.parentFile.mkdirs()

      if (isFleet) {
        createScriptsForFleet(item, pLinkFile)
      }
      else if (isIntellij) {
        createScriptsForIntellij(item, pLinkFile)
      }
    }
  }

  /**
   * Runs the blocking file work on the IO dispatcher. Any failure is only logged, so the caller
   * carries on.
   */
  private suspend fun createScriptsForFleet(item: LocalFeedItem, pLinkFile: File) = runInterruptible(Dispatchers.IO) {
    val pTarget = when {
      OS.isLinux -> Path.of(item.applicationDirPath, "lib", "app", "bin", "fleet")
      OS.isMac -> Path.of(item.applicationDirPath, "Contents", "app", "bin", "fleet")
      OS.isWindows -> Path.of(item.applicationDirPath, "app", "bin", "fleet.exe")
      else -> error("Unsupported OS")
    }

    try {
      if (OS.isWindows) {
        // Windows gets a batch wrapper that forwards all arguments via %*, while other systems get
        // a symlink straight to the binary.
        val pCode = """
            |@echo off
            |"${pTarget}" %*
            """.trimMargin()
        pLinkFile.writeText(pCode, OS.systemCharset)

        Logger.info("Batch file for Fleet created ${pLinkFile} -> ${pTarget}")
      }
      else {
        Files.createSymbolicLink(pLinkFile.toPath(), pTarget)
        Logger.info("Symlink for Fleet created ${pLinkFile} -> ${pTarget}")
      }
    }
    catch (e: Exception) {
      Logger.error(e, "Failed to generate symlinks for fleet.")
    }
  }

  private fun createScriptsForIntellij(item: LocalFeedItem, pLinkFile: File) {
    val pLinkText: String
    try {
      pLinkText = OSShellLaunchersGenerator.generateShellScript(item)
    }
    catch (e: Exception) {
      Logger.error(e, "Failed to generate shell script")
      return
    }

    pLinkFile.writeText(pLinkText, OS.systemCharset)

    // The script becomes readable and executable by everyone, but writable only by its owner.
    if (!OS.isWindows) {
      pLinkFile.setReadable(true, false)
      pLinkFile.setWritable(true, true)
      pLinkFile.setExecutable(true, false)
    }

    Logger.debug("OSShellLaunchers.activate. created ${pLinkFile}")
  }

  private suspend fun removeShellScript(item: LocalFeedItem) {
    myLock.withLock {
      if (item.feedItem.intelliJPlatform == null
          && item.feedItem.applicationType != WellKnownApplications.fleet) {
        return
      }

      val previousFileName = loadAndRemoveLinkFile(item)
      val newFileName = resolveLinkFileName(item)
      // The recorded path was already deleted above. The currently resolved path is deleted as
      // well only when it differs, e.g. marker "/a/idea" and current "/b/idea". A missing marker
      // yields "", so the current path is then always deleted.
      if (newFileName != null && previousFileName != newFileName) {
        File(newFileName).delete()
        Logger.debug("OSShellLaunchers.deactivate. remove ${newFileName}")
      }
    }
  }

  private fun resolveLinkFileName(item: LocalFeedItem): String? {
    val pLinksFolder = osShellScriptsManager.getShellLinksFolderOrDefault(mySelfSettings.settings.value) ?: return null
    val pShellScriptName = osShellScriptsManager.resolveShellScriptName(item)
    if (pShellScriptName == null) {
      Logger.debug("Item ${item} has no shell_script_name")
      return null
    }
    if (!isAllowedFilename(pShellScriptName)) {
      Logger.debug("Item name ${pShellScriptName} is not allowed")
      return null
    }
    // For example, folder "/usr/local/bin" and name "idea" give "/usr/local/bin/idea".
    return "$pLinksFolder${StandardPaths.separator}$pShellScriptName"
  }

  /**
   * Reads previous installed link name from marker file and removes this marker file and
   * link file on the file system (if exists)
   */
  private fun loadAndRemoveLinkFile(item: LocalFeedItem): String {
    var linkFileName = ""
    val pMarkerFile = resolveMarkerFile(item)
    // The 1024-byte cap keeps an oversized marker from being read as a path. A missing or
    // oversized marker yields "", and the marker is deleted in either case.
    if (pMarkerFile.exists() && pMarkerFile.length() < 1024) {
      linkFileName = pMarkerFile.readText()
      File(linkFileName).delete()
      Logger.debug("OSShellLaunchers::remove $linkFileName")
    }
    pMarkerFile.delete()
    return linkFileName
  }

  /**
   * There is one marker per channel directory, so each channel tracks a single launcher path.
   */
  fun resolveMarkerFile(item: LocalFeedItem) = File(item.channel.channelDirectory, ".shellLink")

}
