/*
 * Represents one locally installed application by pairing a remote feed item with its local
 * channel, install directory and application directory. The companion factories accept either raw
 * JSON or an already-parsed feed item, normalise paths that exist on disk, and set the detected
 * flag that separates discovered installs from ones this code installed itself. Instances are
 * immutable. The only change goes through withRunAsAdministrator, which returns a copy. Equality
 * and hashing cover all eight constructor fields, so any difference in path spelling, uninstaller
 * or title makes two items unequal.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.jsonx
import com.jetbrains.toolbox.feed.ApplicationType
import com.jetbrains.toolbox.feed.RemoteFeedItem
import com.jetbrains.toolbox.feed.logic.compareRemoteFeedItemByVersion
import com.jetbrains.toolbox.feed.logic.isValid
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject
import java.io.File
import java.util.Comparator

@Serializable
class LocalFeedItem(
  override val feedItem: RemoteFeedItem,
  val channel: LocalChannel,
  val installDir: String,
  @SerialName("applicationDir")
  val applicationDirPath: String,
  val detected: Boolean = false,
  val uninstaller: String? = null,
  val runAsAdministrator: Boolean = false,
  val title: String = ""
) : LiteLocalFeedItem {
  companion object {
    /**
     * Detected installs use installPath for both the install and application directory and set
     * detected to true, so isInstalledViaToolbox later returns false for them.
     */
    fun detectedApplication(
      baseItem: JsonObject,
      installPath: String,
      channel: LocalChannel,
      windowsUninstallerFile: String?
    ) = wrap(baseItem, installPath, installPath, channel, windowsUninstallerFile, detected = true)

    fun detectedApplication(
      baseItem: RemoteFeedItem,
      installPath: String,
      channel: LocalChannel,
      windowsUninstallerFile: String?,
      title: String
    ) = wrap(baseItem, installPath, installPath, channel, windowsUninstallerFile, detected = true, title)

    /**
     * Local installs keep a separate application path, never record an uninstaller, and are marked
     * not detected.
     */
    fun localApplication(
      baseItem: JsonObject,
      installPath: String,
      appPath: String,
      channel: LocalChannel,
    ) = wrap(baseItem, installPath, appPath, channel, windowsUninstallerFile = null, detected = false)

    fun localApplication(
      baseItem: RemoteFeedItem,
      installPath: String,
      appPath: String,
      channel: LocalChannel,
    ) = wrap(baseItem, installPath, appPath, channel, windowsUninstallerFile = null, detected = false)

    /**
     * The feed item's record lives in a file named ".feed" directly inside the install directory.
     */
    fun getFeedItemFile(installDir: String) = File(installDir, ".feed")
    fun getFeedItemFile(installDir: File) = File(installDir, ".feed")

    /**
     * Decodes the JSON through jsonx into a RemoteFeedItem and then delegates, so a malformed
     * object fails here before any item is built.
     */
    private fun wrap(
      baseItem: JsonObject,
      installPath: String,
      appPath: String,
      channel: LocalChannel,
      windowsUninstallerFile: String?,
      detected: Boolean
    ): LocalFeedItem = wrap(
      jsonx.decodeFromJsonElement(RemoteFeedItem.serializer(), baseItem),
      installPath,
      appPath,
      channel,
      windowsUninstallerFile,
      detected
    )

    private fun wrap(
      baseItem: RemoteFeedItem,
      installPath: String,
      appPath: String,
      channel: LocalChannel,
      windowsUninstallerFile: String?,
      detected: Boolean,
      title: String = ""
    ): LocalFeedItem {
      val installDir = File(installPath)
      val applicationDir = File(appPath)
      // An existing path is replaced by File.path, the normalised form. For example, "/opt/app/"
      // becomes "/opt/app". A missing path keeps its raw string, which matters because equality
      // and isEqualByInstallDir compare these strings.
      val calculatedInstallDir = if (installDir.exists()) installDir.path else installPath
      val calculatedApplicationDir = if (applicationDir.exists()) applicationDir.path else appPath
      return LocalFeedItem(
        baseItem,
        channel,
        calculatedInstallDir,
        calculatedApplicationDir,
        detected,
        windowsUninstallerFile,
        title = title
      )
    }

    /**
     * Orders items only by their feed item's version and ignores channel and directories.
     */
    val compareByVersion = Comparator<LocalFeedItem> { a, b ->
      compareRemoteFeedItemByVersion.compare(a.feedItem, b.feedItem)
    }
  }

  override val applicationDir: File
    get() = File(applicationDirPath)
  val applicationType: ApplicationType
    get() = feedItem.applicationType
  val build: BuildNumber
    get() = feedItem.build
  /**
   * Passing null falls back to this item's own installDir.
   */
  fun getFeedItemFile(installDir: String? = null): File = Companion.getFeedItemFile(File(installDir ?: this.installDir))
  val channelId: String
    get() = channel.channelId
  val isDetected: Boolean
    get() = detected

  /**
   * Items this code installed can always be uninstalled. Detected ones need a recorded uninstaller
   * on Windows, are always allowed on macOS, and on Linux need write access to both the install
   * directory and its parent. Any other OS yields false.
   */
  fun canBeUninstalled(): Boolean {
    if (isInstalledViaToolbox()) return true

    if (OS.isWindows && uninstaller != null) return true
    if (OS.isMac) return true
    if (OS.isLinux) {
      val installDir = File(installDir)
      return installDir.canWrite() && installDir.parentFile.canWrite()
    }

    return false
  }

  fun isInstalledViaToolbox(): Boolean = !isDetected
  /**
   * Valid only when both channelId and installDir are non-empty and the feed item passes its own
   * check.
   */
  fun isValid() = channel.channelId != "" && installDir != "" && feedItem.isValid()

  /**
   * Copies every field and changes only the administrator flag. Since equals includes that flag, a
   * copy with a different value is not equal to the original.
   */
  fun withRunAsAdministrator(runAsAdministrator: Boolean) = LocalFeedItem(
    feedItem = this.feedItem,
    channel = this.channel,
    installDir = this.installDir,
    applicationDirPath = this.applicationDirPath,
    detected = this.detected,
    uninstaller = this.uninstaller,
    runAsAdministrator = runAsAdministrator,
    title = this.title
  )

  /**
   * Compares raw path strings, so two spellings of the same directory count as different.
   */
  fun isEqualByInstallDir(other: LocalFeedItem): Boolean = this.installDir == other.installDir
  override fun toString(): String {
    return "LocalFeedItem ${feedItem.applicationType} $channelId ${feedItem.build} $installDir"
  }

  // Booleans contribute 1/0 to the hash
  override fun hashCode(): Int {
    // Combines fields in the same order and set that equals checks, so equal items produce equal
    // hashes. Adding a field means updating both methods.
    var result = feedItem.hashCode()
    result = result * 31 + channel.hashCode()
    result = result * 31 + installDir.hashCode()
    result = result * 31 + applicationDirPath.hashCode()
    result = result * 31 + (if (detected) 1 else 0)
    result = result * 31 + (uninstaller?.hashCode() ?: 0)
    result = result * 31 + (if (runAsAdministrator) 1 else 0)
    result = result * 31 + title.hashCode()
    return result
  }

  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other !is LocalFeedItem) return false
    if (feedItem != other.feedItem) return false
    if (channel != other.channel) return false
    if (installDir != other.installDir) return false
    if (applicationDirPath != other.applicationDirPath) return false
    if (detected != other.detected) return false
    if (uninstaller != other.uninstaller) return false
    if (runAsAdministrator != other.runAsAdministrator) return false
    if (title != other.title) return false
    return true
  }

}
