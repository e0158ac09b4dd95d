/*
 * Asks a running IDE whether it accepts an available update and, once it does, starts that update.
 * The remote item on the notification supplies the build and version for an IntelliJ API
 * notification. That notification is posted to the IDE under the "update-notification" type
 * through the response manager. Only an "accepted" reply goes on to record a usage counter and
 * call updateApplication.
 */
package com.jetbrains.toolbox.intellij.notification.processor

import com.jetbrains.toolbox.ApplicationManager
import com.jetbrains.toolbox.datamodel.IntelliJApiNotification
import com.jetbrains.toolbox.datamodel.NotificationPayload
import com.jetbrains.toolbox.datamodel.Update
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.intellij.notification.IdeUpdateAvailableNotification
import com.jetbrains.toolbox.manager.StatisticsManager
import kotlinx.coroutines.launch
import org.tinylog.kotlin.Logger

internal class IdeUpdateNotificationProcessor(val applicationManager: ApplicationManager,
                                              val statisticsManager: StatisticsManager,
                                              private val ideResponseManager: IdeResponseManager) {
    suspend fun doSendNotificationAndWait(notification: IdeUpdateAvailableNotification) {
        val remoteItem = notification.update.remoteItem
        val ideItem = notification.ideItem
        // Build and version both come from the remote item, and no steps are sent.
        val payload = Update(buildNumber = remoteItem.build, ide = remoteItem.version, steps = null)
        val notificationData = NotificationPayload(update = payload)
        val intelliJApiNotification = IntelliJApiNotification(build = remoteItem.build,
            version = remoteItem.version,
            payload = notificationData)
        // A null response ends the call silently.
        val result = ideResponseManager.postNotificationToIntelliJServer(ideItem, "update-notification", intelliJApiNotification) ?: return
        // Any status other than "accepted", including an unexpected value, is treated as a
        // decline, so nothing is updated.
        if (result.status != "accepted") {
            Logger.info("Update of ${ideItem.applicationType} ${ideItem.channelId} declined from IDE")
            return
        }
        // The counter and the update run in a coroutine launched on the application manager, so
        // this method can return before the update has finished.
        applicationManager.launch {
            val channelId = ideItem.channelId
            val applicationType = ideItem.applicationType
            statisticsManager.logger.logVararg(Fus.Counters.IdeIntegration.notification) {
                action = "update"
                tool = applicationType
                from = ideItem.build
                to = remoteItem.build
            }

            Logger.info("Starting update of $applicationType $channelId after confirmation from IDE")
            applicationManager.updateApplication(applicationType, channelId)
        }
    }
}
