package com.jetbrains.toolbox

import com.jetbrains.toolbox.feed.RemotePatchItem

/**
 * downloadSize is recomputed on each read, and an empty patch list gives 0.
 */
data class InstallPatchSequence(val baseItem: LocalFeedItem, val patches: List<RemotePatchItem>) {
  /**
   * Cumulative download size of all patches in this sequence.
   */
  val downloadSize: Long
    get() = patches.fold(0L) { size, it -> size + it.size }
}
