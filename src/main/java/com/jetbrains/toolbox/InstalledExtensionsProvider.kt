/*
 * Supplies the extensions the updater extracts from the feed for one installed item, on every
 * call.
 */
package com.jetbrains.toolbox

internal class InstalledExtensionsProvider(
  private val updater: WindowsFileAssociationsUpdater,
  private val item: LocalFeedItem,
) : () -> Set<String> {
  override fun invoke(): Set<String> {
    return updater.extractExtensionsFromFeed(item)
  }
}
