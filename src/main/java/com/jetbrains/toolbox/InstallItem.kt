/*
 * Pairs a remote feed item with an optional local channel and an optional patch sequence.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.feed.RemoteFeedItem

data class InstallItem (val channel: LocalChannel?, val remoteItem: RemoteFeedItem, val patches: InstallPatchSequence?) {
  fun toDebugString() ="InstallItem {ch:${channel?.channelId}, $remoteItem}"
}
