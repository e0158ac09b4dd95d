/*
 * Function object that reads the application type from a local feed item.
 */
package com.jetbrains.toolbox.projects.local

import com.jetbrains.toolbox.LocalFeedItem
import com.jetbrains.toolbox.feed.ApplicationType

private object FilteredRemoteItemType : (LocalFeedItem) -> ApplicationType {
  override fun invoke(item: LocalFeedItem) = item.applicationType
}
