/*
 * Supplies the Open With flag the updater extracts from the feed for one item, on every call.
 */
package com.jetbrains.toolbox

internal class RefreshOpenWithProvider(
  private val updater: WindowsFileAssociationsUpdater,
  private val item: LocalFeedItem,
) : () -> Boolean {
  override fun invoke(): Boolean {
    return updater.extractOpenWithFromFeed(item)
  }
}
