/*
 * Restart notification for an installed IDE item, holding the feed item to restart into and a
 * payload.
 */
package com.jetbrains.toolbox.intellij.notification

import com.jetbrains.toolbox.LocalFeedItem
import com.jetbrains.toolbox.datamodel.NotificationPayload
import com.jetbrains.toolbox.feed.RemoteFeedItem

class IdeRestartAvailableNotification(ideItem: LocalFeedItem,
                                      val actual: RemoteFeedItem,
                                      val payload: NotificationPayload)
  : IdeNotification(ideItem) {

  override fun toString(): String {
    return "IntelliJRestartAvailableNotification(${ideItem.toDebugMessage()})"
  }

  /**
   * Equal only when the base item matches and the other is also a restart notification with an
   * equal payload; the hash stays item-based, so equal objects hash alike.
   */
  override fun equals(other: Any?): Boolean {
    if (super.equals(other)) {
      val asEnterprise = other as? IdeRestartAvailableNotification
      if (asEnterprise?.payload == payload) {
        return true
      }
    }
    return false
  }

  override fun hashCode(): Int = super.hashCode()
}
