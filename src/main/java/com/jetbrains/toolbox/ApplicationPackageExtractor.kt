/*
 * Unpacks a downloaded application package into a target directory, picking the tool by package
 * type and operating system. extract() checks that both paths exist, then dispatches to one
 * routine per type: tar or unzip on Unix, a 7z.exe on Windows, hdiutil plus cp for disk images,
 * and a plain file copy for single executables. Most archive routines extract everything into
 * targetDir and then call stripDirectories to hoist the contents up; the Unix tar.gz and DMG paths
 * never call it. External tools run through Processes.executeProcessAndWait. errorResult is used
 * where a value is expected, so it never returns.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.feed.ApplicationPackage
import com.jetbrains.toolbox.feed.ApplicationPackageType
import com.jetbrains.toolbox.feed.RemoteFeedItem
import com.jetbrains.toolbox.interop.Processes
import java.io.File
import java.nio.file.Files
import org.tinylog.kotlin.Logger

class ApplicationPackageExtractor(private val packageType: ApplicationPackageType,
                                  private val command: String?,
                                  private val stripDirectories: Int,
                                  private val applicationTypeBuild: String,
                                  private val sourceFile: File,
                                  private val targetDir: File) {
  /**
   * Canonical paths are resolved once, at construction, and handed to the external tools as
   * arguments.
   */
  private val myNativeTargetDir = targetDir.canonicalPath
  private val myNativeSourcePath = sourceFile.canonicalPath

  constructor(ap: ApplicationPackage, applicationTypeBuild: String, sourceFile: File, targetDir: File):
    this(ap.type, ap.command, ap.stripDirectories, applicationTypeBuild, sourceFile, targetDir)

  /**
   * Names the copied executable after type and build: for example applicationType "app" and build
   * "1.2" give "app-1.2".
   */
  constructor(item: RemoteFeedItem, sourceFile: File, targetDir: File):
    this(item.`package`, "${item.applicationType}-${item.build}", sourceFile, targetDir)

  fun extract() {
    Logger.debug("Extracting $myNativeSourcePath to $myNativeTargetDir")
    // Since errorResult never returns, a missing source or target stops extraction before any tool
    // runs.
    if (!targetDir.exists()) {
      errorResult("Failed to find target directory $myNativeTargetDir to extract")
    }
    if (!sourceFile.exists()) {
      errorResult("Failed to find file ${sourceFile.name} to extract")
    }

    if (packageType == ApplicationPackageType.TarGz) {
      targzExecute()
      return
    } else if (packageType == ApplicationPackageType.Zip) {
      zipExecute()
      return
    } else if (packageType == ApplicationPackageType.Nsis) {
      nsisExtractExecute()
      return
    } else if (packageType == ApplicationPackageType.ElectronBuilderNsis) {
      electronBuilderNsisExtract()
      return
    } else if (packageType == ApplicationPackageType.Dmg) {
      dmgExecute()
      return
    } else if (packageType == ApplicationPackageType.AppImage) {
      // The AppImage is first copied under the type-build name, marked executable for its owner
      // only, and then renamed to the package command.
      val result = copyExecutableExecute()
      val file = File(result)
      if (!file.setExecutable(true, true)) {
        errorResult("Failed to set executable bit for ${file.name}")
      }
      val parent = file.parent
      val newName = File(parent, command ?: "")
      if (!file.renameTo(newName)) {
        errorResult("Failed to rename ${file.name} to $newName")
      }
      return
    } else if (packageType == ApplicationPackageType.Run || packageType == ApplicationPackageType.Copy) {
      copyExecutableExecute()
      return
    }

    // Reached only by package types that no branch above handles.
    errorResult("Not implemented extract for $packageType")
  }

  /**
   * Each pass moves the children of every top-level directory into targetDir and then deletes that
   * directory. With a count of 1, an archive root "app-1.2/bin/run" ends up as "bin/run". If
   * listing fails, stripping stops silently. A failed delete is only logged.
   */
  private fun stripDirectories() {
    if (stripDirectories > 0) {
      for (i in 0 until stripDirectories) {
        val deepFiles = targetDir.listFiles() ?: return
        for (entry in deepFiles) {
          if (entry.isDirectory) {
            val files = entry.listFiles() ?: return
            for (filename in files) {
              moveFile(filename, targetDir / filename.name)
            }
            if (!entry.deleteRecursively()) {
              Logger.error("Failed to remove $entry")
            }
          }
          // A plain file at the top level stays where it already is.
        }
      }
    }
  }

  private fun dmgExecute() {
    if (!OS.isMac) {
      errorResult("DMG images are supported on MacOS only")
    }
    // Falls back to the fixed system path when hdiutil is not found by lookup.
    val hdiUtil = StandardPaths.findExecutable("hdiutil") ?: File("/usr/bin/hdiutil")
    val mountedDir = Files.createTempDirectory("toolbox-temp-dir").toFile()
    try {
      Logger.info("Mounting image into ${mountedDir.canonicalPath}")
      // Ensure everything is clean at start
      tryUnit { dmgUnmount(hdiUtil, mountedDir) }
      val errorMessagePrefix = "Failed to mount .dmg."
      // Mounts read-only at the temporary directory, without auto-open, fsck or verification, and
      // hidden from the Finder.
      tryCatching(errorMessagePrefix) {
        executeProcess(hdiUtil, listOf(
          "attach",
          "-readonly",
          "-noautoopen",
          "-noautofsck",
          "-noverify",
          "-nobrowse",
          "-mountpoint",
          mountedDir.canonicalPath,
          myNativeSourcePath))
      }

      // Run with mounted volume
      dmgExecuteWithMount(mountedDir)
    } finally {
      // dispose
      dmgUnmount(hdiUtil, mountedDir)
      // Runs in finally, so the image is detached and the mount point removed even when the copy
      // fails.
      mountedDir.delete()
    }
  }

  private fun dmgExecuteWithMount(mountedDir: File) {
    // The app that getMacAppUnderDirectory returns from the mounted volume is copied recursively
    // with cp, overwriting existing files.
    val pathResult = getMacAppUnderDirectory(mountedDir)
    val cpPath = StandardPaths.findExecutable("cp") ?: File("/bin/cp")
    val errorMessagePrefix = "Failed to copy files."
    tryCatching(errorMessagePrefix) {
      executeProcess(cpPath, listOf("-fR", pathResult.absolutePath, myNativeTargetDir))
    }
  }

  private fun dmgUnmount(hdiUtil: File, dir: File) {
    executeProcess(hdiUtil, listOf(
      "detach",
      "-force",
      dir.canonicalPath)
    )
  }

  /**
   * On Windows, 7z needs two passes and then a separate strip. On Unix, tar does the stripping
   * itself.
   */
  private fun targzExecute() {
    if (OS.isWindows) {
      targzExecuteWin32()
      stripDirectories()
    } else {
      targzExecuteUnix()
    }
  }

  private fun targzExecuteWin32() {
    val sevenzip = locate7zWin32()
    val tar = Files.createTempDirectory("toolbox-temp").toFile()
    try {
      executeProcess(sevenzip, listOf(
        "x",
        "-y",
        "-o" + tar.canonicalPath,
        myNativeSourcePath))
      // The first 7z pass must leave exactly one entry, the inner .tar. Zero entries or several
      // entries abort with the listing.
      val files = tar.list()
      val tarFileName = files?.singleOrNull()
                        ?: errorResult("Failed to find extracted .tar from .tar.gz: ${files?.joinToString()}")
      executeProcess(sevenzip, listOf(
        "x",
        "-y",
        "-o" + myNativeTargetDir,
        (tar / tarFileName).absolutePath))
    } catch (e: Throwable) {
      // The temporary directory is removed on both failure and success. The exception is rethrown
      // unchanged.
      tar.deleteRecursively()
      throw e
    }
    tar.deleteRecursively()
  }

  private fun targzExecuteUnix() {
    val arguments = mutableListOf("-xzf", myNativeSourcePath, "-C", myNativeTargetDir)
    // tar strips leading path components itself here, so the Unix tar.gz path never calls
    // stripDirectories(); 7z, zip and NSIS extract everything and strip afterwards.
    if (stripDirectories > 0) {
      arguments.add("--strip-components=$stripDirectories")
    }
    // Throws NullPointerException when no tar executable is found.
    val tar = StandardPaths.findExecutable("tar")!!
    executeProcess(tar, arguments)
  }

  private fun zipExecute() {
    if (OS.isWindows) {
      sevenzipExecuteWin32()
    } else {
      zipExecuteUnix()
    }
    stripDirectories()
  }

  private fun sevenzipExecuteWin32() {
    val sevenzip = locate7zWin32()

    executeProcess(sevenzip, listOf(
      "x",
      "-y",
      "-o" + myNativeTargetDir,
      myNativeSourcePath))
  }

  private fun zipExecuteUnix() {
    val arguments = listOf(
      myNativeSourcePath,
      "-d",
      myNativeTargetDir
    )
    // A missing unzip is logged before extraction is aborted.
    val unzip = StandardPaths.findExecutable("unzip") ?: run {
      Logger.error("Cannot find unzip")
      errorResult("Cannot find unzip")
    }
    executeProcess(unzip, arguments)
  }

  private fun nsisExtractExecute() {
    if (!OS.isWindows) {
      errorResult("NSIS extract is available only on Windows")
    }
    sevenzipExecuteWin32()
    // The dollar sign is escaped, so the folder name is literally $PLUGINSDIR. It is deleted
    // before stripping so that its contents are not hoisted into the install.
    val pluginsDir = targetDir / "\$PLUGINSDIR"
    if (pluginsDir.exists()) {
      pluginsDir.deleteRecursively()
    }
    stripDirectories()
  }

  /*
  Electron Builder NSIS package has the following structure:
  - application files
  - $PLUGINSDIR
    - `app-64.7z` or `app-32.7z`, that we need to unpack to install
    - other service files
  So only the .7z file is needed
  */
  private fun electronBuilderNsisExtract() {
    if (!OS.isWindows) {
      errorResult("Electron Builder NSIS extract is available only on Windows")
    }
    sevenzipExecuteWin32()

    val pluginsDir = targetDir / "\$PLUGINSDIR"
    // Deletes every top-level entry except $PLUGINSDIR. The !! throws if targetDir cannot be
    // listed.
    for (file in targetDir.listFiles { it != pluginsDir }!!) {
      file.deleteRecursively()
    }

    // Prefers the 64-bit archive. error() throws IllegalStateException, listing the folder's
    // contents.
    val appRoot = listOf("app-64.7z", "app-32.7z")
                    .map { pluginsDir / it }
                    .firstOrNull { it.exists() }
                  ?: error("App root to unpack not found in $pluginsDir. Files there: ${pluginsDir.listFiles()?.joinToString()}")

    val sevenzip = locate7zWin32()
    executeProcess(sevenzip, listOf(
        "x",
        "-y",
        "-o" + myNativeTargetDir,
        appRoot.absolutePath))

    // Runs only after the inner archive is unpacked into targetDir, because the archive lives
    // inside this folder.
    pluginsDir.deleteRecursively()

    stripDirectories()
  }

  /**
   * On Windows ".exe" is appended, giving for example "app-1.2.exe". The returned absolute path is
   * what the AppImage branch marks executable and renames.
   */
  private fun copyExecutableExecute(): String {
    val targetName = targetDir / "$applicationTypeBuild${if (OS.isWindows) ".exe" else ""}"
    Logger.debug("Application executable: $targetName")

    try {
      // copyTo does not overwrite, so an existing file of that name throws, and the copy is
      // reported as failed.
      sourceFile.copyTo(targetName)
      return targetName.absolutePath
    } catch (e: Throwable) {
      errorResult("Failed to copy downloaded file to $targetName")
    }
  }

  companion object {
    /**
     * Same tools as zipExecute, but a static entry point that takes its own paths and never strips
     * directories.
     */
    fun extractZip(sourceFile: File, targetDir: File) {
      if (OS.isWindows) {
        val sevenzip = locate7zWin32()

        executeProcess(sevenzip, listOf(
          "x",
          "-y",
          "-o" + targetDir.canonicalPath,
          sourceFile.canonicalPath))
      } else {
        val arguments = listOf(
          sourceFile.canonicalPath,
          "-d",
          targetDir.canonicalPath
        )
        val unzip = StandardPaths.findExecutable("unzip") ?: run {
          Logger.error("Cannot find unzip")
          errorResult("Cannot find unzip")
        }
        executeProcess(unzip, arguments)
      }
    }

    private fun executeProcess(path: File, arguments: List<String>) {
      Processes.executeProcessAndWait(path, arguments)
    }

    /**
     * Searches the application directory first, then the working directory, and in snapshot builds
     * a relative test path. Failing all three aborts.
     */
    private fun locate7zWin32(): File {
      val inAppDir = File(StandardPaths.applicationDir, "7z.exe")
      if (inAppDir.exists()) {
        return inAppDir
      }

      val inUserDir = File(System.getProperty("user.dir"), "7z.exe")
      if (inUserDir.exists()) {
        return inUserDir
      }

      if (Build.isSNAPSHOT) {
        // return path for tests
        val forTests = File("../deps/7z/7z.exe")
        if (forTests.exists()) return forTests
      }

      errorResult("Failed to find 7zip executable in the package")
    }
  }
}
