/*
 * Immutable snapshot of feed items, patches, services and the poUrls string map, published through
 * the remote feed state.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.feed.RemoteFeedItem
import com.jetbrains.toolbox.feed.RemotePatchItem
import com.jetbrains.toolbox.feed.Service

data class RemoteFeed(
    val items: List<RemoteFeedItem>,
    val patches: List<RemotePatchItem>,
    val services: List<Service>,
    val poUrls: Map<String, String>
)
