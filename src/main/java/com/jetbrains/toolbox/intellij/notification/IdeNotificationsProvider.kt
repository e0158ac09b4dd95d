/*
 * Builds the IDE notification list for a set of local entries, returning nothing while an update
 * is running. Each eligible entry yields update notifications when a default update exists,
 * otherwise restart notifications. Restart notifications point installed items at the entry's
 * local item and attach any enterprise payload found after the item's lastModified time.
 */
package com.jetbrains.toolbox.intellij.notification

import com.jetbrains.toolbox.ApplicationPendingActions
import com.jetbrains.toolbox.UpdateManager
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelLocalEntry
import com.jetbrains.toolbox.datamodel.NotificationPayload
import com.jetbrains.toolbox.datamodel.Update
import com.jetbrains.toolbox.enterprise.EnterpriseNotificationManager
import com.jetbrains.toolbox.intellij.IntellijAddressParser

class IdeNotificationsProvider(
  private val pendingActions: ApplicationPendingActions,
  private val updateManager: UpdateManager,
  private val enterpriseNotificationManager: EnterpriseNotificationManager,
  private val intellijAddressParser: IntellijAddressParser = IntellijAddressParser
) {

  fun getAvailableNotifications(localEntries: List<ApplicationManagerModelLocalEntry>): List<IdeNotification> {

    val notifications = mutableListOf<IdeNotification>()

    // Reading the status may throw; a failure counts as no update running, so notifications are
    // still built.
    if (runCatching { updateManager.status.value.updateRunning }.getOrDefault(false)) {
      return notifications
    }

    localEntries.forEach { localEntry ->
      val entryItem = localEntry.localItem

      // Only entries not flagged as detected and whose root item has an IntelliJ platform produce
      // notifications.
      if (!entryItem.isDetected) {
        val intelliJPlatform = localEntry.rootItem.intelliJPlatform
        if (intelliJPlatform != null) {
          // An entry is skipped entirely when isUnderProgress returns non-null for its local item.
          if (pendingActions.isUnderProgress(entryItem) != null) {
            return@forEach
          }

          val update = localEntry.getDefaultUpdateItem()

          // With a default update each installed item gets an update notification; without one the
          // entry can still yield restart notifications.
          if (update != null) {
            localEntry.getInstalledItems().forEach { installedIde ->
              notifications.add(IdeUpdateAvailableNotification(installedIde, update))
            }
          } else {
            notifications.addAll(getRestartNotification(localEntry))
          }
        }
      }
    }

    return notifications
  }

  private fun getRestartNotification(localEntry: ApplicationManagerModelLocalEntry,): List<IdeRestartAvailableNotification> {
    val rootItem = localEntry.localItem
    val installed = localEntry.getInstalledItems()
    val notifications = mutableListOf<IdeRestartAvailableNotification>()

    // Each installed item other than the entry's local item is told to restart into the local
    // item's build and version.
    for (olderInstalledItem in installed) {
      if (olderInstalledItem != rootItem) {
        val newFeedItem = rootItem.feedItem
        val installedUpdate = Update(newFeedItem.build, newFeedItem.version, null)
        val address = intellijAddressParser.parseIntelliJLocalAddress(olderInstalledItem)
        // The enterprise payload is looked up only when the address parses, with its lastModified
        // as the after bound; otherwise it stays null.
        val currentNotificationPayload = address?.let {
          enterpriseNotificationManager.getCurrentNotificationPayload(
            it.lastModified,
            olderInstalledItem
          )
        }
        val notificationPayload = NotificationPayload(
          currentNotificationPayload, installedUpdate
        )
        notifications.add(
          IdeRestartAvailableNotification(
            ideItem = olderInstalledItem,
            actual = newFeedItem,
            payload = notificationPayload
          )
        )
      }
    }
    // The local item itself gets a notification only when an enterprise payload exists, and that
    // payload carries no Update.
    val rootItemAddress = intellijAddressParser.parseIntelliJLocalAddress(rootItem)
    if (rootItemAddress != null) {
      val enterprisePayload =
        enterpriseNotificationManager.getCurrentNotificationPayload(
          after = rootItemAddress.lastModified,
          item = rootItem
        )
      if (enterprisePayload != null) {
        notifications.add(
          IdeRestartAvailableNotification(
            ideItem = rootItem,
            actual = rootItem.feedItem,
            payload = NotificationPayload(enterprisePayload, null)
          )
        )
      }
    }

    return notifications
  }
}
