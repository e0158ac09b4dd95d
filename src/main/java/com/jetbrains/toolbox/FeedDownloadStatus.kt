/*
 * Mutable flags for a feed download: success and error suppression.
 */
package com.jetbrains.toolbox

internal data class FeedDownloadStatus(
    var successful: Boolean = false,
    var suppressError: Boolean = false
)
