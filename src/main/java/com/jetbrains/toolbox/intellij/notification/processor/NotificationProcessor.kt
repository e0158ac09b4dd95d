/*
 * Sends each IDE notification to the processor for its type, running each one in its own
 * coroutine. Restart and update notifications go to their matching processors, and any other type
 * throws. Exceptions from that throw or from a processor are logged as warnings, except
 * interruptions, which end the coroutine without a log. The default context pairs a SupervisorJob
 * with the IO dispatcher, so one failed notification does not cancel the others.
 */
package com.jetbrains.toolbox.intellij.notification.processor

import com.jetbrains.toolbox.intellij.notification.IdeNotification
import com.jetbrains.toolbox.intellij.notification.IdeRestartAvailableNotification
import com.jetbrains.toolbox.intellij.notification.IdeUpdateAvailableNotification
import java.io.InterruptedIOException
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import org.tinylog.kotlin.Logger

internal class NotificationProcessor(private val restartProcessor: IdeRestartNotificationProcessor,
                                     private val updateProcessor: IdeUpdateNotificationProcessor,
                                     override val coroutineContext: CoroutineContext = SupervisorJob() + Dispatchers.IO) : CoroutineScope {
    /**
     * The returned Job lets a caller wait for or cancel this single notification without affecting
     * the others.
     */
    fun showNotification(notification: IdeNotification): Job = launch {
        try {
            when (notification) {
                is IdeRestartAvailableNotification -> {
                    restartProcessor.doSendNotificationAndWait(notification)
                }

                is IdeUpdateAvailableNotification -> {
                    updateProcessor.doSendNotificationAndWait(notification)
                }

                else -> throw RuntimeException("Unknown notification type provided: ${notification::class.java}")
            }
        } catch (e: Exception) {
            if (e is InterruptedException || e is InterruptedIOException) {
                return@launch
            }

            Logger.warn(e) { "Failed to complete IDE notification. ${e.message}" }
        }
    }
}
