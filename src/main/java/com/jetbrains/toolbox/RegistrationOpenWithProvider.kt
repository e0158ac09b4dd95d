/*
 * Supplies the Open With flag the updater extracts from the feed for the latest local item, on
 * every call.
 */
package com.jetbrains.toolbox

internal class RegistrationOpenWithProvider(
  private val updater: WindowsFileAssociationsUpdater,
  private val latestLocalItem: LocalFeedItem,
) : () -> Boolean {
  override fun invoke(): Boolean {
    return updater.extractOpenWithFromFeed(latestLocalItem)
  }
}
