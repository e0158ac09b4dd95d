/*
 * Pairs a remote feed item with the local directory of its application.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.feed.RemoteFeedItem
import java.io.File

interface LiteLocalFeedItem {
    val feedItem: RemoteFeedItem
    val applicationDir: File
}
