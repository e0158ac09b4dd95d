/*
 * Gathers in one data class what is shown for a locally known tool: its feed item, install,
 * detection and uninstall flags, the progress of a running action, paths, settings, channel,
 * alternative feed items for rollback, update, skipped update and downgrade, the update filter and
 * open entries. Equality and copying come from the data class over all constructor values, and
 * only the display name is computed.
 */
package com.jetbrains.toolbox.datamodel

import com.jetbrains.toolbox.ActionProgress
import com.jetbrains.toolbox.feed.RemoteFeedItem

data class ApplicationManagerModelLocalEntryModel(val feedItem: ApplicationManagerModelRemoteFeedItem,
                                                  val isInstalled: Boolean,
                                                  val progress: ActionProgress?,
                                                  val displayPath: String,
                                                  val fullPath: String,
                                                  val isDetected: Boolean,
                                                  val settingsModel: ToolSettingsModel,
                                                  val shouldDisambiguate: Boolean,
                                                  val canBeUninstalled : Boolean,
                                                  val promoteUninstall : Boolean,
                                                  val settings: ChannelSettings?,
                                                  val channelId: String,
                                                  val installRollback: RemoteFeedItem?,
                                                  val defaultUpdate: RemoteFeedItem?,
                                                  val skippedUpdate: RemoteFeedItem?,
                                                  val downgrade: RemoteFeedItem?,
                                                  val filter: ToolUpdateFilter,
                                                  val openItems: List<ToolOpenItem>,
                                                  val customItems: Map<String, ToolOpenItem>) {
  // ifEmpty turns an empty custom name into null, so a missing name and an empty one both fall
  // back to the feed item's name and version.
  val name: String
    get() = settings?.customName?.ifEmpty { null } ?: feedItem.nameAndVersion
}
