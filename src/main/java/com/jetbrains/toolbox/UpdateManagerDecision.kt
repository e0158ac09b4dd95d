/*
 * Pairs the next update item, possibly null, with its UpdateInfo model.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.feed.RemoteFeedItem

data class UpdateManagerDecision(
  private val isAutoUpdateEnabled: Boolean,
  val nextUpdate: RemoteFeedItem?,
  val model: UpdateInfo
)
