/*
 * Sealed base for IDE notifications whose identity is the local item: equality and hash use only
 * ideItem.
 */
package com.jetbrains.toolbox.intellij.notification

import com.jetbrains.toolbox.LocalFeedItem

sealed class IdeNotification(val ideItem: LocalFeedItem) {
  override fun toString() = "IntelliJUpdateAvailableNotification${ideItem.toDebugMessage()}"

  override fun equals(other: Any?): Boolean {
    val otherNotification = other as? IdeNotification
    return otherNotification != null && otherNotification.ideItem == ideItem
  }

  override fun hashCode() = ideItem.hashCode()
}

/**
 * Renders channel, product name and build, joined by dashes, for debug strings.
 */
fun LocalFeedItem.toDebugMessage() =
  "${channelId} - ${feedItem.name} - ${feedItem.build}"
