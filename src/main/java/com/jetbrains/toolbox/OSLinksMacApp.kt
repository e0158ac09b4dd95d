/*
 * Keeps small launcher .app bundles in targetDir that open installed DMG and ZIP applications on
 * macOS. Install and change events build a launcher: a bundled template app is copied into a
 * temporary directory, the original app's icon is swapped in, its Info.plist is patched with a
 * name, identifier, version and target location, and the result is moved to the link path.
 * Uninstall deletes that bundle, and refresh rebuilds it when its computed path changed or the
 * file is gone. /bin/cp, /bin/rm and /bin/mv do the file work, and the Dock may be restarted
 * afterwards.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.feed.ApplicationPackageType
import com.jetbrains.toolbox.feed.logic.getPresentableFullNameAndVersion
import com.jetbrains.toolbox.feed.logic.orDefault
import com.jetbrains.toolbox.interop.NativeInteropMacOs
import com.jetbrains.toolbox.interop.PlistHelper
import com.jetbrains.toolbox.interop.Processes
import org.tinylog.kotlin.Logger
import java.io.File

class OSLinksMacApp(
  private val targetDir: File,
  channelSettings: ChannelSettingsManagerBase,
  private val settingsManager: SettingsManager

) : OSLinks(channelSettings) {

  override val name: String get() = "OSLinks"

  init {
    Logger.debug("MacOS applications link dir $targetDir")

    try {
      // Only plain files ending in .app are deleted, because the isFile check skips bundle
      // directories of the same name. Any failure is logged, so construction still completes.
      for (alias in targetDir.listFiles { dir, name -> name.endsWith(".app") && (dir.isFile || dir.isDirectory) } ?: emptyArray()) {
        if (!alias.isFile) continue
        removeFileOrDir(alias)
      }
    } catch (t: Throwable) {
      Logger.error(t)
    }
  }

  override suspend fun onApplicationInstalled(item: LocalFeedItem, progress: ActionProgress) {
    createLinkApp(item, settingsManager.settings.value.tools.restartDockWhenUpdated)
  }

  override suspend fun onApplicationChanged(item: LocalFeedItem, previous: LocalFeedItem, progress: ActionProgress) {
    createLinkApp(item, settingsManager.settings.value.tools.restartDockWhenUpdated)
  }

  override suspend fun onApplicationRemoved(item: LocalFeedItem) {

  }

  override suspend fun onApplicationUninstalled(item: LocalFeedItem, progress: ActionProgress?) {
    removeLinkApp(item)
  }

  override suspend fun onApplicationRefresh(item: LocalFeedItem, progress: ActionProgress?) {
    // currentPath is the recorded location and newPath is the one the current link name gives.
    // When the name changes, for example to a new custom name, the two differ and the old bundle
    // is deleted.
    val currentPath = retrieveItemHelperPath(item)
    val newPath = getItemHelperPathImpl(item, getItemLinkName(item))
    if (currentPath != newPath) {
      Logger.info("Refresh link. Old $currentPath New ${newPath}")
      removeFileOrDir(File(currentPath))
    }

    // currentPath still holds the old path here, so a rename always rebuilds, and an unchanged
    // name rebuilds only when the bundle is missing.
    if (!File(currentPath).exists() || currentPath != newPath) {
      createLinkApp(item, settingsManager.settings.value.tools.restartDockWhenUpdated)
    }
  }

  /**
   * A non-empty custom name wins. Otherwise channel "ch-0" gets the bare feed name, and any other
   * channel gets the feed name, a space, and the quality's name.
   */
  override fun getItemLinkName(item: LocalFeedItem): String {
    val feedItem = item.feedItem
    val presentable = feedItem.name
    val customName = replaceRestrictedCharsAndTruncate(getCustomName(item))

    return if (customName.isNotEmpty()) customName
         else if (item.channelId == "ch-0") presentable
         else "$presentable ${feedItem.quality.orDefault().name}"
  }

  /**
   * For example, baseName "IDE" gives the absolute path of targetDir/IDE.app.
   */
  override fun getItemHelperPathImpl(item: LocalFeedItem, baseName: String) = (targetDir / "$baseName.app").absolutePath

  private fun createLinkApp(item: LocalFeedItem, restartDock: Boolean) {
    if (!OS.isMac) {
      Logger.debug("Linksapp creation is only supported on MacOS via OSLinksMac")
      return
    }

    // Only these two package types unpack to a folder holding a .app bundle to point at.
    if (item.feedItem.`package`.type != ApplicationPackageType.Dmg && item.feedItem.`package`.type != ApplicationPackageType.Zip) {
      Logger.debug("Only DMG and ZIP packages are supported for Linkapp alias creation on MacOS via OSLinksMac")
      return
    }

    val extractPath = item.installDir
    // Exactly one .app directory directly under installDir is expected. It supplies the plist and
    // icon below.
    val folders = File(extractPath).listFiles { there, name -> name.endsWith(".app") && there.isDirectory } ?: emptyArray()
    if (folders.size != 1) {
      Logger.debug("Too many folders in .dmg: ${folders.joinToString(", ")} at $extractPath")
      errorResult("Failed to find Mac OS X Bundle under $extractPath")
    }

    val path = folders[0]

    if (!targetDir.exists()) {
      if (!targetDir.mkdirs()) {
        errorResult("Failed to create applications link dir $targetDir")
      }
    }

    // The destination is taken before building, so the final move and later lookups use the same
    // path.
    val linkPath = storeItemHelperPath(item)
    Logger.debug("Creating link from $path")
    Logger.debug("Creating link to   $linkPath")

    // The launcher is assembled as "theApp" in a fresh temp directory. The link path is then
    // replaced only by a completed bundle.
    val tempDir = kotlin.io.path.createTempDirectory().toFile()
    val templateTarget = File(tempDir.path).div("theApp")
    val customName = replaceRestrictedCharsAndTruncate(getCustomName(item))
    val name = if (customName.isEmpty()) item.feedItem.getPresentableFullNameAndVersion() else customName
    val templateApp = StandardPaths.applicationDir / "Contents" / "jetbrains-toolbox-launcher.app"
    if (!templateApp.isDirectory) {
      errorResult("Template Linkapp is not found in resources ${templateApp.absolutePath}")
    }

    val errorMessagePrefix = "Failed create Linkapp for $name: "
    try {
      //copy template app first
      Processes.executeProcessAndWait(File("/bin/cp"), listOf("-fRv", templateApp.absolutePath, templateTarget.absolutePath))
    } catch (t: Throwable) {
      errorResult("$errorMessagePrefix: ${t.message}", t)
    }

    // The copied signature would no longer match once the icon and Info.plist change, so it is
    // dropped.
    Processes.executeProcessAndWait(File("/bin/rm"), listOf("-rf", "$templateTarget/Contents/_CodeSignature"))

    (templateTarget / "Contents/Resources").mkdirs()

    //parse original app plist
    val plist = PlistHelper.readPlist(path)

    val targetIconFile = templateTarget / "Contents/Resources/icon.icns"
    if (targetIconFile.exists()) {
      targetIconFile.delete()
    }
    // A missing or uncopyable icon is only logged, and the launcher is still built without it.
    val iconFile = File(plist.iconFilePath)
    if (!iconFile.isFile) {
      Logger.error("Icon file was not found in original application at ${plist.iconFilePath}")
    } else {
      try {
        iconFile.copyTo(targetIconFile, true)
      } catch (e: Throwable) {
        Logger.error("Failed to copy .icns file from ${plist.iconFilePath} to $targetIconFile")
      }
    }

    val presentableName = item.feedItem.getPresentableFullNameAndVersion()

    // Every run of characters outside lowercase a-z and 0-9 becomes one underscore, so capitals
    // are replaced too. For example, "IDE 2.1" gives com.jetbrains.toolbox__2_1.
    val targetIdentifier: String = "com.jetbrains.toolbox_" + presentableName.replace(Regex("[^a-z0-9]+"), "_")
    val patch = PlistHelper.PListUpdate(name,
      targetIdentifier,
      item.feedItem.version,
      File(plist.targetLocation).canonicalPath,
      "icon.icns")

    Logger.info("Patching template Info.plist. Link=${patch.targetLocation} icon ${patch.iconFilePath}")
    PlistHelper.patchPlist(templateTarget, patch)

    // The old link must go first, because mv onto an existing directory would place theApp inside
    // it rather than replacing it.
    if (File(linkPath).exists()) {
      if (!removeFileOrDir(File(linkPath))) {
        Logger.error("Failed to remove existing Linkapp: $linkPath")
      }
    }

    val errorMessagePrefix2 = "Failed to create link app at $linkPath to $path"
    try {
      Processes.executeProcessAndWait(File("/bin/mv"), listOf(templateTarget.canonicalPath, linkPath))
    } catch (t: Throwable) {
      errorResult("$errorMessagePrefix2: ${t.message}", t)
    }

    // The native update always runs, and the Dock is restarted only if it reports true and the
    // setting is on.
    if (NativeInteropMacOs.INSTANCE.updateDockedAppPathMac(item.channel.channelDirectory.absolutePath, item.applicationDir.absolutePath) && restartDock) {
      Logger.info("Update docked app for ${item.channel.channelDirectory}")
      // If killall is not found on the search path, the standard system location is used.
      val killallTool = StandardPaths.findExecutable("killall") ?: File("/usr/bin/killall")
      try {
        Processes.executeProcessAndWait(killallTool, listOf("Dock"))
      } catch (t: Throwable) {
        Logger.error("Failed to 'killall Dock': ${t.message}")
      }
    }
  }

  private fun removeLinkApp(item: LocalFeedItem) {
    val path = retrieveItemHelperPath(item)
    val file = File(path)
    Logger.debug("Resolved symlink file path $file")
    if (file.exists()) {
      if (!removeFileOrDir(file)) errorResult("Failed to remove symlink $file. ")
    }
  }

  /**
   * The result reflects only whether executeProcessAndWait threw.
   */
  private fun removeFileOrDir(file: File): Boolean {
    return try {
      Processes.executeProcessAndWait(File("/bin/rm"), listOf("-rf", file.absolutePath))
      true
    } catch (t: Throwable) {
      false
    }
  }
}
