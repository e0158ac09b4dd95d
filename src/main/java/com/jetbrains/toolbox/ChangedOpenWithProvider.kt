/*
 * Supplies the Open With flag the updater extracts from the feed for one local item, recomputed on
 * every call.
 */
package com.jetbrains.toolbox

internal class ChangedOpenWithProvider(
  private val updater: WindowsFileAssociationsUpdater,
  private val item: LocalFeedItem,
) : () -> Boolean {
  override fun invoke(): Boolean {
    return updater.extractOpenWithFromFeed(item)
  }
}
