/*
 * Keeps Windows .lnk shortcuts for installed applications whose package names a command; packages
 * with an empty command are skipped by every path. Install, change and refresh write a shortcut at
 * the item's stored helper path. They then rewrite any desktop or pinned-taskbar shortcut that
 * already targets a file under the item's channel directory. Refresh first removes the old
 * shortcut if the computed name changed, and uninstall removes the stored one. cleanupOsLinks
 * deletes shortcuts in the applications location whose target file no longer exists.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.feed.logic.getPresentableFullNameAndVersion
import com.jetbrains.toolbox.feed.logic.orDefault
import com.jetbrains.toolbox.interop.Win32Integration
import org.tinylog.kotlin.Logger
import java.io.File

class OSLinksWindows(private val pathInfix : String, channel_settings: ChannelSettingsManagerBase) : OSLinks(channel_settings){

  /**
   * Yields the absolute path of the package command under installDir. It returns null when there
   * is no command or when resolving the path throws, which is logged.
   */
  private fun resolveShortcutTargetPath(item: LocalFeedItem): String? {
    val `package` = item.feedItem.`package`
    if (`package`.command.isEmpty()) return null
    val lnkTarget = try {
      getPathUnderRootDirectory(File(item.installDir), `package`.command)
    } catch (t: Throwable) {
      Logger.error(t)
      return null
    }

    return lnkTarget.absolutePath
  }

  override val name: String
    get() = "OSLinks"

  override suspend fun onApplicationInstalled(item: LocalFeedItem, progress: ActionProgress) {
    createShortcut(item)
  }

  override suspend fun onApplicationChanged(item: LocalFeedItem, previous: LocalFeedItem, progress: ActionProgress) {
    createShortcut(item)
  }

  override suspend fun onApplicationRemoved(item: LocalFeedItem) {
  }

  override suspend fun onApplicationUninstalled(item: LocalFeedItem, progress: ActionProgress?) {
    // Without a command no shortcut was created, so there is nothing to remove.
    val command = item.feedItem.`package`.command
    if (command.isEmpty()) return
    removeApplicationShortcut(item, retrieveItemHelperPath(item))
  }

  override suspend fun onApplicationRefresh(item: LocalFeedItem, progress: ActionProgress?) {
    val oldName = retrieveItemHelperPath(item)
    // The path is recomputed from the current link name and compared with the stored one, so a
    // renamed shortcut is deleted before the new one is written.
    val newName = getItemHelperPathImpl(item, getItemLinkName(item))
    if (newName != oldName) {
      removeApplicationShortcut(item, oldName)
    }
    createShortcut(item)
  }

  /**
   * With no custom name, pathInfix "Apps", baseName "IDE" and a channel other than "ch-0", the
   * result is "Apps\IDE " followed by the quality's name. A custom name replaces the whole name
   * part but still gets the infix.
   */
  override fun getItemHelperPathImpl(item: LocalFeedItem, baseName: String): String {
    val customName = replaceRestrictedCharsAndTruncate(getCustomName(item))
    val name = if (customName.isEmpty()) {
      val feedItem = item.feedItem
      var presentable: String = baseName
      if (item.channelId != "ch-0") {
        presentable += " " + feedItem.quality.orDefault().name
      }

      presentable
    } else {
      customName
    }

    return if (pathInfix.isEmpty()) name else pathInfix + "\\" + name
  }

  private fun ensureApplicationShortcut(item: LocalFeedItem, linkName: String) {
    // Off Windows, or when no target resolves, nothing is written.
    if (!OS.isWindows) return
    val lnkTarget = resolveShortcutTargetPath(item)
    val customName = getCustomName(item)
    if (lnkTarget != null) {
      // ".lnk" is appended only when absent, so both stored names and full file paths found by the
      // scan below work.
      Win32Integration.ensureShortcut(
        if (linkName.endsWith(".lnk")) linkName else "$linkName.lnk",
        if (customName.isEmpty()) item.feedItem.getPresentableFullNameAndVersion() else customName,
        lnkTarget
      )
    }
  }

  private fun removeApplicationShortcut(item: LocalFeedItem, linkName: String) {
    Win32Integration.removeShortcut(if (linkName.endsWith(".lnk")) linkName else "$linkName.lnk")
  }

  private fun createShortcut(item: LocalFeedItem) {
    val command = item.feedItem.`package`.command
    if (command.isEmpty()) return
    // The shortcut at the stored helper path is written first, then user-placed copies are
    // refreshed.
    ensureApplicationShortcut(item, storeItemHelperPath(item))
    val channelDir = item.channel.channelDirectory
    Logger.debug("Updating TaskBar and Desktop shortcuts for $channelDir")
    // The pinned-taskbar folder is reached by going two levels up from the roaming application
    // data location.
    val searchPath = listOf(
      StandardPaths.desktopLocation,
      StandardPaths.appRoamingDataLocationFile / "../../Microsoft/Internet Explorer/Quick Launch/User Pinned/TaskBar"
    )

    for (dir in searchPath) {
      if (!dir.exists()) continue
      for (file in dir.listFiles { f: File -> f.isFile && f.extension == "lnk" } ?: continue) {
        val shortcut = Win32Integration.readShortcutTarget(file) ?: continue
        // The trailing separator keeps sibling folders such as channelDir plus "-old" from
        // matching by prefix.
        if (!shortcut.target.startsWith(channelDir.canonicalPath + File.separator)) continue
        Logger.debug("Updating shortcut ${file.absolutePath}")
        // The found shortcut is rewritten in place to point at the item's current command.
        ensureApplicationShortcut(item, file.absolutePath)
      }
    }
  }

  override fun cleanupOsLinks() {
    val applicationsLocation: File = if (pathInfix.isNotEmpty()) StandardPaths.applicationsLocationFile / pathInfix else StandardPaths.applicationsLocationFile
    Logger.info("Cleaning up outdated shortcuts in $applicationsLocation")
    // Entries for which readShortcutTarget returns null are skipped, and only shortcuts whose
    // target file is missing are deleted.
    for (shortcut in applicationsLocation.listFiles() ?: emptyArray()) {
      val shortcutTarget = Win32Integration.readShortcutTarget(shortcut) ?: continue
      val target = File(shortcutTarget.target)
      if (!target.exists()) {
        Logger.debug("Removing outdated shortcut $shortcut")
        shortcut.delete()
      }
    }
  }
}
