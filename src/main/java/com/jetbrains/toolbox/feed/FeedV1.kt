/*
 * Holds one parsed v1 feed as immutable data, including the locations of the further feeds it
 * includes.
 */
package com.jetbrains.toolbox.feed

data class FeedV1(
    val feedGenerationTime: String,
    val includedFeeds: List<FeedLocation>,
    val feedItems: List<RemoteFeedItem>,
    val services: List<Service>,
    val patches: List<RemotePatchItem>,
    val properties: FeedProperties,
    val poUrls: Map<String, String>,
)
