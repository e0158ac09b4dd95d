/*
 * Builds OpenItem values from local or remote feed items, registering any icon with the shared
 * IconManager and storing the id it returns. Local items are marked installed and keyed by
 * application type plus channel id. Remote items are marked not installed and remote, and are
 * keyed by application type plus the item's hash code. Any other argument type goes to
 * errorResult.
 */
package com.jetbrains.toolbox.projects.local.helper

import com.jetbrains.toolbox.LocalFeedItem
import com.jetbrains.toolbox.datamodel.OpenItem
import com.jetbrains.toolbox.datamodel.project.IconManager
import com.jetbrains.toolbox.errorResult
import com.jetbrains.toolbox.feed.RemoteFeedItem
import com.jetbrains.toolbox.feed.logic.getPresentableFullNameAndVersion
import kotlinx.datetime.Instant

/**
 * Used to translate [LocalFeedItem] or [RemoteFeedItem] to [OpenItem]
 */
class OpenItemManager(private val iconManager: IconManager) {

  /**
   * Receive [OpenItem] based on [feedItem].
   *
   * @param feedItem must be local or remote.
   */
  fun <T> getOpenItem(feedItem: T, customName: String?, projectLastModified: Instant) = when (feedItem) {
    is LocalFeedItem -> fromFeedItem(feedItem, customName, projectLastModified)
    is RemoteFeedItem -> fromFeedItem(feedItem, projectLastModified)
    else -> errorResult("Wrong argument in IntellijProjectSource::findProject")
  }

  /**
   * A non-null customName replaces the presentable name and version as the title, and the detected
   * flag is copied from the local item.
   */
  private fun fromFeedItem(baseItem: LocalFeedItem, customName: String?, projectLastModified: Instant) = OpenItem(
    key = "${baseItem.feedItem.applicationType}--${baseItem.channel.channelId}",
    applicationType = baseItem.applicationType,
    channelId = baseItem.channelId,
    installed = true,
    detected = baseItem.isDetected,
    title = customName ?: baseItem.feedItem.getPresentableFullNameAndVersion(),
    iconId = baseItem.feedItem.icon?.let { iconManager.add(it) },
    build = baseItem.build,
    projectLastModified = projectLastModified,
    isRemote = false,
  )

  /**
   * Channel id and detected are not passed, and customName is not accepted, so remote titles
   * always come from the feed item.
   */
  private fun fromFeedItem(baseItem: RemoteFeedItem, projectLastModified: Instant) = OpenItem(
    key = "${baseItem.applicationType}--${baseItem.hashCode()}",
    applicationType = baseItem.applicationType,
    installed = false,
    title = baseItem.getPresentableFullNameAndVersion(),
    iconId = baseItem.icon?.let { iconManager.add(it) },
    build = baseItem.build,
    projectLastModified = projectLastModified,
    isRemote = true,
  )

}
