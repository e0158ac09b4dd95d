/*
 * Bundles what one feed download produces: feed items, services, patch items and the poUrls string
 * map.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.feed.RemoteFeedItem
import com.jetbrains.toolbox.feed.RemotePatchItem
import com.jetbrains.toolbox.feed.Service

data class ApplicationFeedDownloaderResult(
  val feedItems: List<RemoteFeedItem>,
  val services: List<Service>,
  val patchItems: List<RemotePatchItem>,
  val poUrls: Map<String, String>
)
