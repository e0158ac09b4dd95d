/*
 * Supplies the Open With flag the updater extracts for the latest local item from the captured
 * remote feed's items, reading them again on every call.
 */
package com.jetbrains.toolbox

internal class FeedOpenWithProvider(
  private val updater: WindowsFileAssociationsUpdater,
  private val latestLocalItem: LocalFeedItem,
  private val remoteFeed: RemoteFeed,
) : () -> Boolean {
  override fun invoke(): Boolean {
    return updater.extractOpenWithFromFeed(latestLocalItem, remoteFeed.items)
  }
}
