/*
 * Offers a running IDE a restart built from an IdeRestartAvailableNotification, then restarts it
 * if the IDE agrees. doSendNotificationAndWait builds the message through getRestartNotification
 * and posts it with ideResponseManager. It returns early on an invalid payload, a null reply or
 * any status other than "accepted". On acceptance, a coroutine on applicationManager logs a usage
 * counter, waits for the IDE process to exit and then activates the application again.
 */
package com.jetbrains.toolbox.intellij.notification.processor

import com.jetbrains.toolbox.ApplicationManager
import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.datamodel.IntelliJApiNotification
import com.jetbrains.toolbox.datamodel.NotificationPayload
import com.jetbrains.toolbox.intellij.notification.IdeRestartAvailableNotification
import com.jetbrains.toolbox.interop.Pid
import com.jetbrains.toolbox.interop.Processes
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.manager.StatisticsManager
import kotlinx.coroutines.launch
import org.tinylog.kotlin.Logger

/**
 * processes defaults to the Processes object; passing another instance changes how the exit wait
 * is done.
 */
class IdeRestartNotificationProcessor(
  val applicationManager: ApplicationManager,
  val statisticsManager: StatisticsManager,
  private val ideResponseManager: IdeResponseManager,
  private val processes: Processes = Processes
) {

  suspend fun doSendNotificationAndWait(notification: IdeRestartAvailableNotification) {
    val ideInfo = notification.ideItem
    // A payload with nothing to announce stops here, before the IDE is contacted.
    val notificationToSend = getRestartNotification(notification) ?: return
    val restartReply = ideResponseManager
        .postNotificationToIntelliJServer(ideInfo, "restart-notification", notificationToSend) ?: return
    // Only the exact status "accepted" proceeds; any other value is treated as a decline.
    if (restartReply.status != "accepted") {
      Logger.info("Restart of ${ideInfo.applicationType} ${ideInfo.channelId} declined from IDE")
      return
    }

    // The wait and relaunch run in a separate coroutine, so this function returns once the reply
    // is handled, not after the restart.
    applicationManager.launch {
      statisticsManager.logger.logVararg(Fus.Counters.IdeIntegration.notification) {
        action = "restart"
        tool = ideInfo.applicationType
        from = ideInfo.build
        to = notification.actual.build
      }

      Logger.info("Waiting for ${restartReply.pid} to exit and restarting ${ideInfo.applicationType} ${ideInfo.channelId}")
      processes.waitForPid(Pid(restartReply.pid), 10000, false)
      // Activation is attempted only after waitForPid returns.
      applicationManager.activateApplication(ideInfo.applicationType, ideInfo.channelId, null)
    }
  }

  /**
   * Returns null for an invalid payload. Otherwise it pairs the payload with the remote app's
   * version and a build chosen by whether an update is present.
   */
  private fun getRestartNotification(notification: IdeRestartAvailableNotification): IntelliJApiNotification? {
    val remoteApp = notification.actual

    val payload = notification.payload
    if (!payload.isValidPayload()) {
      Logger.warn("Invalid payload was provided: $payload" +
          ", notification will not be send")
      return null
    }

    // Without an update the notification is identified by a fixed build marker
    val buildNumber = if (payload.update != null) {
      remoteApp.build
    } else {
      BuildNumber("Toolbox Enterprise")
    }

    return IntelliJApiNotification(
      build = buildNumber,
      version = remoteApp.version,
      payload = payload
    )
  }

  /**
   * At least one field must carry data: update or vmOptionsChanged non-null, or either plugin list
   * non-empty. For example, a null update with both lists empty and null vmOptionsChanged is
   * rejected.
   */
  private fun NotificationPayload.isValidPayload() =
    this.update != null ||
        this.installedPlugins.isNotEmpty() ||
        this.disabledPlugins.isNotEmpty() ||
        this.vmOptionsChanged != null
}
