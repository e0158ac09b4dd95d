/*
 * Decides whether the Toolbox itself should update. It picks a Toolbox build from the remote feed
 * under the saved quality filter and checks that build's requirements against local capabilities.
 * The result is packed with the selectable quality options into a decision. compute reads the
 * current feed and settings values on every call.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.SelfSettings
import com.jetbrains.toolbox.datamodel.UpdateSettings
import com.jetbrains.toolbox.feed.Capabilities
import com.jetbrains.toolbox.feed.RemoteFeedItem
import com.jetbrains.toolbox.feed.logic.compareRemoteFeedItemByVersion
import com.jetbrains.toolbox.feed.logic.orDefault
import com.jetbrains.toolbox.feed.logic.qualityOrder

import org.tinylog.kotlin.Logger

class UpdateManagerLocalApplicationsFilter(
  private val remotes: RemoteApplicationsAccess,
  private val settings: SettingsManager,
  private val capabilities: Capabilities,
  private val currentBuildNumber: BuildNumber
) {
  fun compute(): UpdateManagerDecision {
    val feed = remotes.remoteFeed.value.items
    val update = settings.settings.value.update
    val nextUpdate = selectNextUpdate(currentBuildNumber, feed, update)
    // The feed entry for the running build, or null when the feed does not list it.
    val currentItem = feed.find { it.applicationType == WellKnownApplications.toolbox && it.build == currentBuildNumber }
    val installAutomatically = update.installAutomatically
    val compatibilityIssues = nextUpdate?.let { nextUpdate_ ->
      val requirements = nextUpdate_.`package`.requirements ?: mapOf()
      capabilities.checkCompatibilityIssues(requirements)
    } ?: listOf()
    val updateInfo = UpdateInfo(
      nextUpdate != null,
      nextUpdate?.version,
      nextUpdate?.whatsNew,
      false,
      compatibilityIssues,
      filterOptionsJSON(settings.settings.value, feed),
      currentItem
    )
    return UpdateManagerDecision(installAutomatically, nextUpdate, updateInfo)
  }

  private fun selectNextUpdate(
    currentBuildNumber: BuildNumber,
    feed: List<RemoteFeedItem>,
    update: UpdateSettings
  ): RemoteFeedItem? {
    // Turned off in settings, e.g. after a failed self-install.
    if (!update.enabled) {
      Logger.info("Selected Toolbox update: <DISABLED>")
      return null
    }
    // Keeps Toolbox items whose quality order is at most the filter's; with filter order 2, orders
    // 1 and 2 pass and 3 is dropped.
    val updates = feed
      .filter { it.applicationType == WellKnownApplications.toolbox && it.quality.orDefault().order <= update.filter.quality.order }
      .toMutableList()

    if (updates.isEmpty()) {
      Logger.info("Selected Toolbox update: <NONE>")
      return null
    }

    // The first item after this sort is the candidate, so compareRemoteFeedItemByVersion decides
    // which build wins.
    updates.sortWith(compareRemoteFeedItemByVersion)
    val updateItem = updates.first()

    // A candidate equal to the running build also yields no update, so the current build is never
    // offered again.
    if (updateItem.build <= currentBuildNumber) {
      Logger.info("Selected Toolbox update is older than current: ${updateItem.build} => NO UPDATE")
      return null
    }

    Logger.info("Selected Toolbox update: ${updateItem.build}")
    return updateItem
  }

  private fun filterOptionsJSON(settings: SelfSettings, feed: List<RemoteFeedItem>): SelfUpdateFilter {
    val currentFilter = settings.update.filter.quality
    // associateBy keeps the last item for each quality order, so duplicates collapse to one
    // option.
    val qualities = feed
      .filter { it.applicationType == WellKnownApplications.toolbox }
      .associateBy({ it.qualityOrder() }, { it.quality.orDefault() })

    val mergedQualities =
      if (currentFilter.order == 0 || currentFilter.name.isEmpty() || qualities.containsKey(currentFilter.order))
        qualities
      else {
        qualities + (currentFilter.order to currentFilter)
      }

    // The sorted map lists options by ascending quality order.
    return SelfUpdateFilter(mergedQualities.toSortedMap().values.toList())
  }
}
