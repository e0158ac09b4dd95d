/*
 * Reads and writes an IntelliJ-based tool's heap size and data folder through that tool's channel
 * vmoptions file. generateModelSettingsSection fills model.intellij from the current file, using
 * feed defaults where the file is silent. applyModelSettingsSection compares the edited model with
 * the same file, rewrites only the values that differ, and then calls
 * IntelliJSettings.ensureCorrectSettings. Both directions locate the file through
 * getChannelVmOptionsPath, and the data folder is derived from the config and system paths by
 * getCommonDataFolder.
 */
package com.jetbrains.toolbox.datamodel.settings

import com.jetbrains.toolbox.ChannelSettingsManagerBase
import com.jetbrains.toolbox.IntelliJSettings
import com.jetbrains.toolbox.LocalFeedItem
import com.jetbrains.toolbox.OS
import com.jetbrains.toolbox.OSIntegrationManager
import com.jetbrains.toolbox.VmOptionsEditor
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelLocalEntry
import com.jetbrains.toolbox.datamodel.IntelliJModel
import com.jetbrains.toolbox.datamodel.ToolSettingsModel
import com.jetbrains.toolbox.errorResult
import com.jetbrains.toolbox.feed.IntelliJPlatformData
import com.jetbrains.toolbox.getChannelVmOptionsPath
import com.jetbrains.toolbox.getCommonDataFolder
import com.jetbrains.toolbox.editVmOptions
import com.jetbrains.toolbox.intellij.IntelliJPluginsProxy
import org.tinylog.kotlin.Logger
import java.io.File

class IntelliJSettingsModelSectionProvider(
  private val channelSettings: ChannelSettingsManagerBase,
  private val intelliJPluginsProxy: IntelliJPluginsProxy
) : SettingsModelSectionProvider {

  override fun generateModelSettingsSection(
    item: LocalFeedItem,
    model: ToolSettingsModel,
    localEntries: List<ApplicationManagerModelLocalEntry>
  ) {
    // Items without IntelliJ platform data leave model.intellij unset, and apply then returns
    // before any vmoptions edit.
    val intelliJPlatformData = item.feedItem.intelliJPlatform ?: return
    // A read or parse failure is only logged at debug level, so the model lacks the intellij
    // section instead of the whole generation failing.
    runCatching {
      val vmoptions = getActiveVmOptions(item)
      // defaultXmx uses the feed's explicit value and parses the feed's default vmoptions content
      // only when that value is empty.
      model.intellij =
        IntelliJModel(
          xmx = vmoptions.xmx,
          defaultXmx = intelliJPlatformData.defaultXmx.ifEmpty { getDefaultXmx(intelliJPlatformData) },
          dataLocation = getDataLocation(vmoptions),
        )
    }.onFailure { error ->
      Logger.debug(error.message)
    }
  }


  /**
   * apply compares this derived folder with the model's dataLocation, and it writes the folder
   * back as loc/config and loc/system, the two paths read here.
   */
  private fun getDataLocation(vmoptions: VmOptionsEditor): String = getCommonDataFolder(
    vmoptions.getSystemProperty("idea.config.path"),
    vmoptions.getSystemProperty("idea.system.path")
  )

  override suspend fun applyModelSettingsSection(
    item: LocalFeedItem,
    model: ToolSettingsModel,
  ) {
    val channelSettingsData = channelSettings.loadChannelSettings(item)
    kotlin.runCatching {
      channelSettings.saveChannelSettings(item, channelSettingsData)
    }.onFailure {
      errorResult("Unable to save channel settings: ${it.message}", it)
    }

    // Both later edits target this file; a missing file is reported through errorResult.
    val channelVmoptionsPath = getChannelVmOptionsPath(item)
    if (!channelVmoptionsPath.exists()) {
      errorResult("channel_vmoptions_path does not exist at $channelVmoptionsPath")
    }
    // Read before any edit, so the old Xmx and the old data location both reflect the file as it
    // was on entry.
    val activeVmOptions = getActiveVmOptions(item)
    val oldXmx = activeVmOptions.xmx
    val intellij = model.intellij ?: return
    // A null model xmx means the default, which is then written explicitly. For example, null with
    // defaultXmx "750m" against a file holding 2g writes 750m.
    val newXmx = intellij.xmx ?: intellij.defaultXmx
    if (oldXmx != newXmx) {
      Logger.info("Xmx changed from $oldXmx to $newXmx")
      editVmOptions(channelVmoptionsPath) { xmx = newXmx }
      IntelliJSettings.ensureCorrectSettings(item, intelliJPluginsProxy)
    }

    val oldDataLocation = getDataLocation(activeVmOptions)
    val newDataLocation = intellij.dataLocation
    if (oldDataLocation != newDataLocation) {
      Logger.info("Data location changed from $oldDataLocation to $newDataLocation")
      editVmOptions(channelVmoptionsPath) {
        // Trims the value and drops one trailing slash, so "/data/idea/ " becomes "/data/idea". A
        // null or blank value removes all three path properties.
        val loc = newDataLocation.orEmpty().trim().removeSuffix("/")
        if (loc.isEmpty()) {
          removeSystemProperty("idea.config.path")
          removeSystemProperty("idea.system.path")
          removeSystemProperty("idea.log.path")
        } else {
          // The log folder sits under system, so "/data/idea" yields config, system and system/log
          // beneath it.
          setSystemProperty("idea.config.path", toNativeSeparatorsInVmOptions(File("${loc}/config")))
          setSystemProperty("idea.system.path", toNativeSeparatorsInVmOptions(File("${loc}/system")))
          setSystemProperty("idea.log.path", toNativeSeparatorsInVmOptions(File("${loc}/system/log")))
        }
      }
      IntelliJSettings.ensureCorrectSettings(item, intelliJPluginsProxy)
    }
  }

  /**
   * Parses the file from disk on every call; nothing is cached between generate and apply.
   */
  private fun getActiveVmOptions(localItem: LocalFeedItem): VmOptionsEditor {
    val channelVmoptionsPath = getChannelVmOptionsPath(localItem)
    return VmOptionsEditor.readVmOptions(channelVmoptionsPath)
  }

  /**
   * Falls back to "750m" only when the feed's default vmoptions content has no Xmx value, and that
   * case is logged.
   */
  private fun getDefaultXmx(platformData: IntelliJPlatformData): String {
    with(platformData.vmoptionsContent) {
      val vmOptions = VmOptionsEditor.fromString(this)
      val xmx = vmOptions.xmx
      if (xmx != null) return xmx
      else Logger.info("No xmx value in intellij platform data, default vm options content: $this")
    }
    return "750m"
  }

  companion object {


    /**
     * A missing channel vmoptions file is logged as an error and no editor is opened.
     */
    fun openChannelVmOptionsFile(
      entry: ApplicationManagerModelLocalEntry,
      osIntegrationManager: OSIntegrationManager
    ) {
      val channelVmOptionsPath = getChannelVmOptionsPath(entry.localItem)
      if (!channelVmOptionsPath.exists()) {
        Logger.error("Channel vmoptions file does not exist: $channelVmOptionsPath")
        return
      }
      osIntegrationManager.editFile(channelVmOptionsPath.absolutePath)
    }


    /**
     * On Windows, the backslashes in the canonical path are doubled, so C:\d\config becomes
     * C:\\d\\config. Elsewhere the canonical path is used unchanged.
     */
    fun toNativeSeparatorsInVmOptions(path: File) = if (OS.isWindows)
      path.canonicalPath.replace("\\", "\\\\") else path.canonicalPath

  }
}
