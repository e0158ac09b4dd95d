/*
 * An immutable snapshot of self-update status; its defaults describe no pending update and an
 * empty filter.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.feed.RemoteFeedItem
import com.jetbrains.toolbox.feed.WhatsNew

data class UpdateInfo(
  val updateAvailable: Boolean = false,
  val latestVersion: String? = null,
  val whats_new: WhatsNew? = null,
  val updateRunning: Boolean = false,
  val compatibilityIssues: List<String> = emptyList(),
  val filter: SelfUpdateFilter = SelfUpdateFilter(emptyList()),
  val currentFeedItem: RemoteFeedItem? = null,
) {
  val current = Build.buildNumber

  val name: String
    get() = "Toolbox App"

  val version: String
    get() = if (updateAvailable && latestVersion != null) latestVersion else current.value

  val nameAndVersion: String
    get() = "$name $version"
}
