/*
 * Identity function object returning the given remote feed item unchanged.
 */
package com.jetbrains.toolbox.projects.local

import com.jetbrains.toolbox.feed.RemoteFeedItem

private object RemoteItemIdentity : (RemoteFeedItem) -> RemoteFeedItem {
  override fun invoke(it: RemoteFeedItem) = it
}
