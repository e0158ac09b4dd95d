/*
 * Builds, only when invoked, the log text for a local item that has no remote feed item, noting
 * the fallback to addToOpenWith=true.
 */
package com.jetbrains.toolbox

internal class ExtractOpenWithMessage(
  private val localItem: LocalFeedItem,
) : () -> String {
  override fun invoke() = "Can't find a current remote feed item for $localItem, so can't actualize Open With status " +
       "properly (continuing as `addToOpenWith=true`)"
}
