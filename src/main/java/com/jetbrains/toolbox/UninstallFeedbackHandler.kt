/*
 * After an uninstall, hands the item's uninstall feedback to the supplied callback. It skips this
 * when the item has no feedback, or when another local entry of the same application type on a
 * different channel remains.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.feed.RemoteFeedItem
import com.jetbrains.toolbox.feed.UninstallFeedback

import org.tinylog.kotlin.Logger

class UninstallFeedbackHandler(private val locals: LocalApplications, private val openUrl: (RemoteFeedItem, UninstallFeedback) -> Unit) : ApplicationHandler() {
  override val name: String
    get() = "Uninstall Feedback"

  override suspend fun onApplicationUninstalled(item: LocalFeedItem, progress: ActionProgress?) {
    val feedItem = item.feedItem
    val uninstallFeedback = feedItem.uninstall?.feedback ?: return

    locals.localItems.value.forEach {
      // Detected entries do not count here, and return exits the whole method, not just this loop
      // step.
      if (it.applicationType == item.applicationType && it.channelId != item.channelId && !it.isDetected) {
        Logger.info("There is other channel with application type ${item.applicationType}")
        return
      }
    }
    Logger.info("Uninstalling the last instance of application type ${item.applicationType} Showing the uninstall feedback")
    openUrl(feedItem, uninstallFeedback)
  }
}
