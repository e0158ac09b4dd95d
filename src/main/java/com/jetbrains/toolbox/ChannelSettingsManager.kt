/*
 * Keeps per-channel settings in a map keyed by application id and channel, backed by a JSON file
 * in each channel directory. Loads use the map first, then the file or defaults, and cache the
 * result. Saves skip unchanged content, then update the map and the file. One mutex serialises
 * every access, and each successful write signals a flow.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.ApplicationIdAndChannel
import com.jetbrains.toolbox.datamodel.ChannelSettings
import com.jetbrains.toolbox.datamodel.SelfSettings
import com.jetbrains.toolbox.datamodel.UpdateFilter
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.conflate
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.tinylog.kotlin.Logger
import java.io.File

class ChannelSettingsManager : ApplicationHandler(), ChannelSettingsManagerBase {
  private val mySettingsLock = Mutex()
  /**
   * Holds cached entries, including default settings that were never written to disk.
   */
  private val mySettings = mutableMapOf<ApplicationIdAndChannel, ChannelSettings>()

  private val myChannelSettingsUpdated = MutableSharedFlow<Unit>()
  /**
   * Conflation lets slow collectors skip intermediate signals and see only the latest change.
   */
  val channelSettingsUpdated: Flow<Unit> = myChannelSettingsUpdated.asSharedFlow().conflate()

  override val name: String = "Channel settings"

  override suspend fun loadChannelSettings(channel: LocalChannel): ChannelSettings? = mySettingsLock.withLock {
    val applicationIdAndChannel = channel.toApplicationIdAndChannel()
    // A cache hit returns without touching the disk. On a miss, a missing file yields default
    // settings filtered to the channel's application type.
    mySettings[applicationIdAndChannel] ?: try {
        val settingsFile = getSettingsFile(channel)
        if (settingsFile.exists()) {
          SelfSettings.parser.decodeFromString(ChannelSettings.serializer(), settingsFile.readText())
        } else {
          ChannelSettings(UpdateFilter(applicationId = channel.applicationType))
        }
      } catch (t: Throwable) {
        Logger.warn("Failed to load channel settings:: ${t.message}")
        // A failed parse is not cached, so the next call reads the file again.
        null // return null for config exceptions, treat it as no settings available
      }?.also { mySettings[applicationIdAndChannel] = it }
  }

  override suspend fun saveChannelSettings(item: LocalChannel, settings: ChannelSettings?) {
    mySettingsLock.withLock {
      if (settings == null) return Logger.error("Attempt to save null channel settings")
      // Detected channels are never persisted, and neither the map nor the file changes for them.
      if (item.isDetected) return Logger.error("No settings for detected items!")

      val file = getSettingsFile(item)
      // A missing file is compared as a fixed marker text rather than an empty string.
      val oldContent = if (file.exists()) file.readText() else "(not exists)"
      val newContent = SelfSettings.diskWriter.encodeToString(ChannelSettings.serializer(), settings)

      if (oldContent == newContent) {
        return // No need for update, settings are the same
      }

      // The map is updated before the write, so it keeps the new settings even if the write
      // throws.
      mySettings[item.toApplicationIdAndChannel()] = settings

      try {
        file.writeText(newContent)
        Logger.info("Updated settings in ${file.canonicalPath}")
        Logger.info("----- BEFORE -----\n$oldContent\n----- AFTER -----\n$newContent\n----- END -----")
        // The signal fires only after the file write succeeds.
        myChannelSettingsUpdated.emit(Unit)
      } catch (t: Throwable) {
        Logger.error(t, "Unable to update settings: ")
      }
    }
  }

  override suspend fun onApplicationUninstalled(item: LocalFeedItem, progress: ActionProgress?) {
    mySettingsLock.withLock {
      // Only the cached entry is dropped here, and the settings file stays on disk.
      mySettings.remove(item.channel.toApplicationIdAndChannel())
    }
  }

  private fun getSettingsFile(item: LocalChannel): File {
    return File(item.channelDirectory, ".channel.settings.json")
  }

  suspend fun removeSettings(channel: LocalChannel) {
    mySettingsLock.withLock {
      mySettings.remove(channel.toApplicationIdAndChannel())
      // Unlike uninstall, this also deletes the file, so a later load falls back to defaults.
      getSettingsFile(channel).delete()
    }
  }
}
