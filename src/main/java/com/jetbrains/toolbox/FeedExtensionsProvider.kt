/*
 * Supplies the extensions the updater extracts for the latest local item from the captured remote
 * feed's items, reading them again on every call.
 */
package com.jetbrains.toolbox

internal class FeedExtensionsProvider(
  private val updater: WindowsFileAssociationsUpdater,
  private val latestLocalItem: LocalFeedItem,
  private val remoteFeed: RemoteFeed,
) : () -> Set<String> {
  override fun invoke(): Set<String> {
    return updater.extractExtensionsFromFeed(latestLocalItem, remoteFeed.items)
  }
}
