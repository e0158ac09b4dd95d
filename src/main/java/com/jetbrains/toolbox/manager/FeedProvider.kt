/*
 * Publishes the current FeedV2 as a read-only StateFlow that observers can collect.
 */
package com.jetbrains.toolbox.manager

import com.jetbrains.toolbox.feed.FeedV2
import kotlinx.coroutines.flow.StateFlow

interface FeedProvider {
    val feed : StateFlow<FeedV2>
}
