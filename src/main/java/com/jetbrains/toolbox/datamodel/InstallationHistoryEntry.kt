/*
 * Serializable record of a history action on a remote feed item, with a private timestamp string.
 */
package com.jetbrains.toolbox.datamodel

import com.jetbrains.toolbox.feed.RemoteFeedItem

import kotlinx.serialization.Serializable

@Serializable
data class InstallationHistoryEntry(val action: HistoryAction, val item: RemoteFeedItem, private val timestamp: String)
