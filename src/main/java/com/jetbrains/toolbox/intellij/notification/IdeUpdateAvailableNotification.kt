/*
 * Update notification pairing an installed IDE item with the install item that updates it.
 */
package com.jetbrains.toolbox.intellij.notification

import com.jetbrains.toolbox.InstallItem
import com.jetbrains.toolbox.LocalFeedItem

class IdeUpdateAvailableNotification(ideItem: LocalFeedItem, val update: InstallItem)
  : IdeNotification(ideItem) {

  /**
   * Equal only when the base item matches and the other is an update notification with an equal
   * remoteItem.
   */
  override fun equals(other: Any?): Boolean {
    if (super.equals(other)) {
      val otherAsUpdate = other as? IdeUpdateAvailableNotification
      if (otherAsUpdate?.update?.remoteItem == update.remoteItem) {
        return true
      }
    }
    return false
  }

  override fun hashCode(): Int = super.hashCode()

  /**
   * Shows the installed item's details, then the build it would update to.
   */
  override fun toString(): String {
    return "IntelliJUpdateAvailableNotification(${ideItem.channelId} - ${ideItem.feedItem.name} - ${ideItem.feedItem.build} " +
           "=> ${ideItem.feedItem.presentableFullNameAndVersionAndBuild}, ${update.remoteItem.build})"
  }

}
