/*
 * Regenerates the shell launch scripts for each channel's active item whenever channel settings,
 * the shell-script location or enabled flag, or the set of local items change. The init block
 * starts three coroutines, and each one feeds the current items through latest() into
 * fullUpdateLinks, which calls callLinkUpdate item by item. For the two collectLatest watchers, a
 * new emission cancels a rebuild still running from the previous one.
 */
package com.jetbrains.toolbox.shell

import com.jetbrains.toolbox.ChannelSettingsManager
import com.jetbrains.toolbox.LocalApplications
import com.jetbrains.toolbox.LocalApplicationsHistoryHolder
import com.jetbrains.toolbox.LocalFeedItem
import com.jetbrains.toolbox.SettingsManager
import com.jetbrains.toolbox.util.onChange
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import org.tinylog.kotlin.Logger

class OSShellLaunchersEvents(private val links: OSShellLaunchers,
                      channelSettings: ChannelSettingsManager,
                      selfSettings: SettingsManager,
                      private val localApplications: LocalApplications,
                      private val history: LocalApplicationsHistoryHolder,
                      override val coroutineContext: CoroutineContext = SupervisorJob() + Dispatchers.IO) : CoroutineScope {

  init {
    launch {
      channelSettings.channelSettingsUpdated.collectLatest {
        fullUpdateLinks(localApplications.localItems.value.latest())
      }
    }
    launch {
      selfSettings.settings.onChange { old, new ->
        if (old.shellScripts.location != new.shellScripts.location ||
            old.shellScripts.enabled != new.shellScripts.enabled) {
          Logger.info("Shell scripts settings changed ${old.shellScripts.location} [enabled=${old.shellScripts.enabled}] -> ${new.shellScripts.location} [enabled=${new.shellScripts.enabled}]")
          fullUpdateLinks(localApplications.localItems.value.latest())
        }
      }
    }
    launch {
      localApplications.localItems.collectLatest { localItems ->
        fullUpdateLinks(localItems.latest())
      }
    }
  }

  private suspend fun fullUpdateLinks(latest: List<LocalFeedItem>) {
    Logger.info("Updating ALL shell links to reflect recent change")
    latest.forEach {
      // Errors are logged per item, so one failing script does not stop the rest from being
      // written.
      try {
        callLinkUpdate(it)
      } catch (t: Throwable) {
        Logger.warn("Failed to update shell script for $it: ${t.message}")
      }
    }
  }

  // One item per channel: the one the channel's history marks as active
  private fun List<LocalFeedItem>.latest(): List<LocalFeedItem> {
    return this.groupBy { it.channel }.map { (channel, items) -> history.getHistory(channel).getActiveItem(items) }
  }

  private suspend fun callLinkUpdate(item: LocalFeedItem) {
    // Detected items and items whose channel is still installing get no script.
    if (item.isDetected) return
    if (item.channel.isInstalling) return
    links.createShellScript(item)
  }

}
