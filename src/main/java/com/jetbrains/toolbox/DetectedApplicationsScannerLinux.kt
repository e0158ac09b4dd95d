/*
 * Finds IntelliJ-platform installs on Linux through desktop entry files and hands them to the base
 * scanner. findInstallDirs walks the .desktop files in the standard application directories,
 * adding the legacy ~/.gnome/apps when it exists. It keeps entries whose StartupWMClass starts
 * with "jetbrains-" and derives each install directory from the Exec or Icon path. scan then
 * passes every directory that has no .feed file to scanApplicationByInstallDir.
 */
package com.jetbrains.toolbox

import java.io.File
import org.tinylog.kotlin.Logger

class DetectedApplicationsScannerLinux(locals: LocalChannelProvider) : DetectedApplicationsScanner(locals) {

  companion object {

    @JvmStatic
    fun getAllDesktopEntriesLocations(): List<File> {
      val gnomeAppsLegacyLocation = StandardPaths.home / ".gnome/apps"
      return if (gnomeAppsLegacyLocation.exists()) StandardPaths.applicationDirs + gnomeAppsLegacyLocation
      else StandardPaths.applicationDirs
    }

    @JvmStatic
    fun walkDesktopEntriesLocations(desktopEntriesLocations: List<File>, consume: (absolutePath: String, virtualFile: Map<String, String>) -> Unit) {
      for (searchDir in desktopEntriesLocations) {
        // Only files directly in each directory whose names end in .desktop are read; a missing or
        // unreadable directory makes listFiles return null, which is treated as empty.
        for (e in searchDir.listFiles { _, name -> name.endsWith(".desktop") }.orEmpty()) {
          val desktopFilesParsed = e.parseDesktopFile()
          consume(e.absolutePath, desktopFilesParsed)
        }
      }
    }
  }

  fun findInstallDirs(customDesktopEntriesLocations: List<File>? = null): Set<String> {
    val desktopEntriesLocations = customDesktopEntriesLocations ?: getAllDesktopEntriesLocations()
    Logger.debug("Checking directories for pre-installed apps $desktopEntriesLocations")
    val result = mutableSetOf<String>()
    walkDesktopEntriesLocations(desktopEntriesLocations) { file, desktopFilesParsed ->
      try {
        val startupWMClass = desktopFilesParsed["StartupWMClass"]

        if (startupWMClass != null && startupWMClass.startsWith("jetbrains-")) {
          val folder = detectInstallationPath(desktopFilesParsed) ?: return@walkDesktopEntriesLocations
          // Paths matching ch-<digits>/<version>, for example "/x/ch-0/233.11799.241", are
          // skipped.
          val regex = Regex("ch-\\d+/[0-9.]+")
          if (folder.contains(regex)) {
            return@walkDesktopEntriesLocations
          }
          // The set drops duplicate directories, and a leading quote left by a quoted Exec value
          // is removed.
          result.add(folder.removePrefix("\""))
        }
      } catch (t: Throwable) {
        Logger.info(t, "findInstallDirs ($file):")
      }
    }
    return result
  }

  private fun detectInstallationPath(desktopFilesParsed: Map<String, String>): String? {
    var execPath = desktopFilesParsed["Exec"] ?: return null
    if (execPath.startsWith("env BAMF_DESKTOP_FILE_HINT=")) {
      // Exec is wrapped by env, use the icon location instead
      execPath = desktopFilesParsed["Icon"] ?: return null
    }
    // For example, "/opt/idea/bin/idea.sh" gives "/opt/idea", while an executable that is not
    // inside a bin folder gives the folder that contains it.
    val binFolder = File(execPath).parentFile ?: return null
    return if (binFolder.name == "bin") {
      binFolder.parent
    } else binFolder.path
  }

  override fun scan() {
    Logger.debug("Scanning non-local Linux applications")
    for (path in findInstallDirs()) {
      // Directories that contain a .feed entry are not scanned.
      if (!(File(path) / ".feed").exists()) {
        scanApplicationByInstallDir(path)
      }
    }
  }
}
