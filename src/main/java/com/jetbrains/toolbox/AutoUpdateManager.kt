/*
 * Runs automatic updates whenever the application model changes. The init block collects the model
 * flow and, when a self-update is due or any local entry has auto-update on, calls doAutoUpdate,
 * but only if the connection is unrestricted. doAutoUpdate puts the self-update first and
 * otherwise launches one coroutine per eligible entry. Each of those holds a progress and a
 * pending-action ticket while the application manager updates the entry.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.ApplicationManagerModel
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelHolder
import com.jetbrains.toolbox.feed.logic.getPresentableFullNameAndVersion
import com.jetbrains.toolbox.i18n.trl
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import name.kropp.kotlinx.gettext.I18n
import org.tinylog.kotlin.Logger
import kotlin.coroutines.CoroutineContext
import kotlin.io.use

/**
 * Watches the application model and launches automatic updates, either of the Toolbox itself
 * (when an update is available and automatic installation is enabled) or of the local entries
 * that have auto-update enabled. Nothing is updated while the connection is restricted.
 *
 * @see com.jetbrains.toolbox.datamodel.ApplicationManagerModel
 */
class AutoUpdateManager(
    val updateManager: UpdateManagerImpl,
    val selfSettings: SettingsManager,
    val applicationManager: ApplicationManagerImpl,
    val progressManager: ProgressManager,
    val pendingActions: ApplicationPendingActions,
    val modelHolder: ApplicationManagerModelHolder,
    private val i18n: I18n,
    val isUnrestrictedConnection: () -> Boolean,
) : CoroutineScope {
    /**
     * Update work runs on the IO dispatcher, and the SupervisorJob keeps a failed launch from
     * cancelling the scope's other jobs.
     */
    override val coroutineContext: CoroutineContext
        get() = SupervisorJob() + Dispatchers.IO

    init {
        launch {
            // collectLatest cancels an unfinished check when a newer model arrives, and null
            // models are skipped.
            modelHolder.model.collectLatest { updatedModel ->
                updatedModel ?: return@collectLatest

                // Same self-update test as in doAutoUpdate. Example: a release build with an
                // update pending and automatic installation off passes only if some entry has
                // auto-update.
                if (
                    (!Build.isSNAPSHOT &&
                        updateManager.hasUpdate() &&
                        selfSettings.settings.value.update.installAutomatically)
                    || updatedModel.localEntries.any { it.hasAutoUpdate() }
                ) {
                    if (isUnrestrictedConnection()) {
                        // Prefers the holder's current value in case a newer model arrived
                        // meanwhile.
                        doAutoUpdate(modelHolder.model.value ?: updatedModel)
                    } else {
                        Logger.info("The connection is not unrestricted, skipping tools auto-update")
                    }
                }
            }
        }
    }

    private fun doAutoUpdate(model: ApplicationManagerModel) {
        // When a self-update is due, no entries are updated in this pass, even those with
        // auto-update on.
        if (
            !Build.isSNAPSHOT &&
            updateManager.hasUpdate() &&
            selfSettings.settings.value.update.installAutomatically
        ) {
            // Launched separately so the collector is not blocked while the update runs.
            launch {
                updateManager.update(true)
            }
        } else {
            model.localEntries.forEach { localEntry ->
                if (localEntry.hasAutoUpdate()) {
                    val updateItem = localEntry.getDefaultUpdateItem()
                    // Entries without a default update item are skipped.
                    if (updateItem != null) {
                        val item = localEntry.localItem
                        val presentableFullName = item.feedItem.getPresentableFullNameAndVersion()
                        // One coroutine per entry, so several entries can update at once.
                        launch {
                            Logger.info("Auto-updating $presentableFullName from ${item.channelId}")
                            // use closes the progress on every exit, including the early return
                            // and exceptions.
                            progressManager.createProgress(
                                trl("Updating…"),
                                ActionProgress.ProgressType.INDETERMINATE,
                                true
                            ).use { progress ->
                                val progressTicket = pendingActions.subscribe(item, progress)

                                // A null ticket means another action holds this channel and
                                // application. The update is dropped here, and a later model
                                // emission may try again.
                                if (progressTicket == null) {
                                    Logger.error("Failed to apply auto-update for $presentableFullName. Another action is running for the same channel and application.")
                                    return@launch
                                } else {
                                    applicationManager.updateApplication(
                                        localEntry,
                                        updateItem,
                                        progressTicket,
                                        true
                                    )
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
