/*
 * Snapshot that a remote entry's toJSON builds. Two remote entries are equal exactly when these
 * snapshots are equal field by field.
 */
package com.jetbrains.toolbox.datamodel

import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.feed.RemoteFeedItem

data class ApplicationManagerModelRemoteEntryModel(
  val feedItem: ApplicationManagerModelRemoteFeedItem,
  private val isInstalled: Boolean,
  val name: String,
  val versions: List<RemoteFeedItem>,
  val installedBuilds: List<BuildNumber>,
  private val stable: ToolOpenItem.FeedItem?,
)
