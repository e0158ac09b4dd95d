/*
 * Function object mapping a local feed item to its remote feed item.
 */
package com.jetbrains.toolbox.projects.local

import com.jetbrains.toolbox.LocalFeedItem
import com.jetbrains.toolbox.feed.RemoteFeedItem

private object LocalItemsFeedItem : (LocalFeedItem) -> RemoteFeedItem {
  override fun invoke(it: LocalFeedItem) = it.feedItem
}
