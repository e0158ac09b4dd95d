/*
 * Watches three sources and, on each signal, recomputes the set of IDE notifications. Only
 * notifications that are new since the previous computation go to the processor. The last computed
 * set is the only state carried between refreshes.
 */
package com.jetbrains.toolbox.intellij.notification

import com.jetbrains.toolbox.ApplicationPendingActions
import com.jetbrains.toolbox.UpdateManager
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelHolder
import com.jetbrains.toolbox.intellij.notification.processor.NotificationProcessor
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.merge
import kotlinx.coroutines.launch
import org.tinylog.kotlin.Logger

/**
 * Tells running IDEs about updates and restarts: whenever the model changes, a pending action
 * finishes or the self-update state changes, each notification that was not available before is
 * sent once.
 */
internal class IntelliJUpdateNotifier(
  private val modelHolder: ApplicationManagerModelHolder,
  private val pendingActions: ApplicationPendingActions,
  private val updateManager: UpdateManager,
  private val ideNotificationsProvider: IdeNotificationsProvider,
  private val notificationProcessor: NotificationProcessor,
  override val coroutineContext: CoroutineContext = SupervisorJob() + Dispatchers.IO,
) : CoroutineScope {
  /**
   * A notification that disappears and later comes back counts as new again and is shown again.
   */
  private var available = emptySet<IdeNotification>()

  init {
    launch {
      // Each flow is mapped to Unit, so only the signal matters. Pending progress goes through
      // FilteredFlow first. Only this one collecting coroutine calls refresh, so available is
      // never updated concurrently.
      merge(modelHolder.model.map { }, FilteredFlow(pendingActions.pendingProgress).map { }, updateManager.status.map { })
        .collect { refresh() }
    }
  }

  private fun refresh() {
    // Until the model has loaded, refresh does nothing and keeps the old set.
    val localEntries = modelHolder.model.value?.localEntries ?: return
    val current = ideNotificationsProvider.getAvailableNotifications(localEntries).toSet()
    // For example, if available is {A, B} and current is {B, C}, the new set is {C}. A drops out
    // of available, so if it returns it is sent again.
    val newEntries = current - available
    available = current
    if (newEntries.isEmpty()) return
    Logger.info(NewEntriesState(newEntries.associateBy { it.toString() }))
    newEntries.forEach { notificationProcessor.showNotification(it) }
  }
}
