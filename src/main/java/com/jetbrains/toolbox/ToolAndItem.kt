/*
 * Pairs a remote application manager entry with a remote feed item in one value.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.ApplicationManagerModelRemoteEntryModel
import com.jetbrains.toolbox.feed.RemoteFeedItem

data class ToolAndItem(val tool: ApplicationManagerModelRemoteEntryModel, val item: RemoteFeedItem)
