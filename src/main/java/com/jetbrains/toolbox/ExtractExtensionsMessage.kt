/*
 * Builds the log text for a local item that has no current remote feed item, only when invoked.
 */
package com.jetbrains.toolbox

internal class ExtractExtensionsMessage(
  private val localItem: LocalFeedItem,
) : () -> String {
  override fun invoke() = "Can't find a current remote feed item for $localItem, " +
                          "so can't actualize extensions (if needed)"
}
