/*
 * Supplies the extensions the updater extracts from the feed for the latest local item, recomputed
 * on every call.
 */
package com.jetbrains.toolbox

internal class RegistrationExtensionsProvider(
  private val updater: WindowsFileAssociationsUpdater,
  private val latestLocalItem: LocalFeedItem,
) : () -> Set<String> {
  override fun invoke(): Set<String> {
    return updater.extractExtensionsFromFeed(latestLocalItem)
  }
}
