/*
 * Supplies the extensions the updater extracts from the feed for one local item, recomputed on
 * every call.
 */
package com.jetbrains.toolbox

internal class RefreshExtensionsProvider(
  private val updater: WindowsFileAssociationsUpdater,
  private val item: LocalFeedItem,
) : () -> Set<String> {
  override fun invoke(): Set<String> {
    return updater.extractExtensionsFromFeed(item)
  }
}
