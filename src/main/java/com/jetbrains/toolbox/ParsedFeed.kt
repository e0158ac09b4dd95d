package com.jetbrains.toolbox

import com.jetbrains.toolbox.feed.FeedV1

/**
 * A feed as parsed, with the URL it came from.
 */
data class ParsedFeed(val url: String, val feed: FeedV1)
