/*
 * Finds .app bundles in the system and user Applications folders whose names pass
 * canBeIntelliJApplicationName, and passes each one's canonical path to
 * scanApplicationByInstallDir.
 */
package com.jetbrains.toolbox

import java.io.File
import java.nio.file.Files

import org.tinylog.kotlin.Logger

internal class DetectedApplicationsScannerMac(locals: LocalChannelProvider) : DetectedApplicationsScanner(locals) {
  override fun scan() {
    Logger.info("Scanning non-local MacOS applications")

    scanDirectory(File("/Applications"))
    scanDirectory(StandardPaths.home / "Applications")
  }

  /**
   * Non-.app folders that are not symlinks are searched too, but the recursive call passes
   * goDeeper as false, so the search goes at most one folder level down.
   */
  private fun scanDirectory(dir: File, goDeeper: Boolean = true) {
    val directories = dir.listFiles { file -> file.isDirectory } ?: emptyArray()
    for (subdir in directories) {
      if (subdir.name.endsWith(".app")) {
        if (canBeIntelliJApplicationName(subdir.name)) {
          scanApplicationByInstallDir(subdir.canonicalPath)
        }
      } else if (!Files.isSymbolicLink(subdir.toPath()) && goDeeper) scanDirectory(subdir, false)
    }
  }


}
