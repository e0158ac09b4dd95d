/*
 * Pairs a tool's key, privacy flag, channel and install directory with a snapshot of feed
 * metadata, which fromFeedItem builds from a RemoteFeedItem.
 */
package com.jetbrains.toolbox.datamodel

import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.feed.DataUrl
import com.jetbrains.toolbox.feed.ApplicationMajorVersion
import com.jetbrains.toolbox.feed.ApplicationType
import com.jetbrains.toolbox.feed.RemoteFeedItem
import com.jetbrains.toolbox.feed.logic.orMax

data class ToolOpenItem(
    val key: String,
    val isPrivate: Boolean,
    val channel: String,
    val installDir: String,
    val feedItem: FeedItem
) {

    /**
     * A plain class rather than a data class, so two ToolOpenItem values are equal only when they
     * hold the same FeedItem instance.
     */
    class FeedItem(
        val applicationType: ApplicationType,
        val name: String,
        val title: String,
        val icon: DataUrl?,
        val version: String,
        val majorVersion: ApplicationMajorVersion,
        val build: BuildNumber
    )

    companion object {

        /**
         * title is filled from the feed name, so both fields carry the same text, and majorVersion
         * goes through orMax instead of being copied directly.
         */
        fun fromFeedItem(feedItem: RemoteFeedItem): FeedItem = FeedItem(
            applicationType = feedItem.applicationType,
            name = feedItem.name,
            title = feedItem.name,
            icon = feedItem.icon,
            version = feedItem.version,
            majorVersion = feedItem.majorVersion.orMax(),
            build = feedItem.build
        )

    }
}
