package com.jetbrains.toolbox

import com.jetbrains.toolbox.accounts.SpaceAccountProvider
import com.jetbrains.toolbox.datamodel.ModelHolder
import com.jetbrains.toolbox.manager.StorageManager
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
import name.kropp.kotlinx.gettext.I18n
import name.kropp.kotlinx.gettext.trn
import kotlin.time.DurationUnit
import org.tinylog.kotlin.Logger
import kotlin.time.toDuration

/**
 * A central coordinator for updating installed and remote applications.
 * It refreshes the remote and local application feeds, skips refreshes that are
 * requested too soon after the previous one, and publishes whether a check for
 * updates is currently running.
 */
class ApplicationsRefresher(
    private val locals: LocalApplications,
    private val remotes: RemoteApplicationsAccess,
    private val modelHolder: ModelHolder,
    private val storageManager: StorageManager,
    private val updateManager: UpdateManager,
    private val notifications: Notifications,
    private val spaceAccountProvider: SpaceAccountProvider,
    private val i18n: I18n,
    private val timeProvider: Clock = Clock.System
) {

    private val _checkingForUpdates: MutableStateFlow<CheckingForUpdatesStatus> =
        MutableStateFlow(CheckingForUpdatesStatus(false))
    val checkingForUpdates: StateFlow<CheckingForUpdatesStatus>
        get() = _checkingForUpdates.asStateFlow()

    /**
     * Starts at construction time, so non-forced refreshes are throttled for the first 300 seconds
     * too.
     */
    private var myLastFeedRefresh: Instant = timeProvider.now()

    suspend fun scheduleApplicationsListRefresh(reason: ModelUpdateReason) {
        @Suppress("UnnecessaryVariable")
        val nextTimeRefreshIsAllowed = myLastFeedRefresh + 300.toDuration(DurationUnit.SECONDS)
        // Forced reasons (config change, user request, login, install via link) always refresh;
        // any other reason is dropped if it comes within 300 seconds of the last refresh. Example:
        // a refresh at 10:00:00 blocks others until 10:05:00.
        if (reason !in listOf(
                ModelUpdateReason.CONFIG_CHANGED,
                ModelUpdateReason.USER_REQUEST,
                ModelUpdateReason.LOGGED_IN,
                ModelUpdateReason.INSTALL_VIA_LINK
            ) && timeProvider.now() < nextTimeRefreshIsAllowed
        ) {
            // A throttled reason other than window-shown or scheduled still rebuilds the model
            // from the current feeds, just without fetching them again.
            if (reason !in listOf(ModelUpdateReason.WINDOW_SHOWN, ModelUpdateReason.SCHEDULED_UPDATE)) {
                // The user left and came back to the window, request a refresh won't change the model.
                // Any scheduled updates are also not important for the update so let's skip them earlier
                modelHolder.doExplicitRequest(reason)
            }
            return
        }

        _checkingForUpdates.value = CheckingForUpdatesStatus(running = true, reason = reason)

        // Forcing lastCleanupTime to 0 makes the next cleanup check see the last cleanup as long
        // overdue, so user actions and window opens trigger one.
        if (reason in listOf(
                ModelUpdateReason.USER_REQUEST,
                ModelUpdateReason.WINDOW_SHOWN,
                ModelUpdateReason.INSTALL_VIA_LINK
            )
        ) {
            // Trigger clean up if necessary
            storageManager.storage.update { it.copy(lastCleanupTime = 0L) }
        }

        try {
            // The timestamp is taken before the feeds load, so a failed refresh still counts
            // toward the 300-second throttle.
            myLastFeedRefresh = timeProvider.now()
            remotes.updateRemoteFeed()
            locals.updateLocalFeed()
            modelHolder.doExplicitRequest(reason)
            if (reason == ModelUpdateReason.USER_REQUEST) {
                // Waits half a second before reading the model so the update count reflects the
                // request made just above.
                delay(500)
                val model = modelHolder.model.value

                val updateCount = model.getDefaultUpdatesCount()
                val message = when {
                    updateCount > 0 -> trn(
                        i18n,
                        "Update available",
                        "{0,number,integer} updates available",
                        updateCount,
                        updateCount
                    )

                    // With no app updates, points the user at a pending Toolbox update, but only
                    // when some apps are installed.
                    model.localEntries.isNotEmpty() && updateManager.hasUpdate() -> i18n.tr("No updates available. Please update Toolbox first.")
                    else -> i18n.tr("No updates available")
                }
                notifications.showInfoMessage(message)
                spaceAccountProvider.updateOrganizationDetails()
            }
        } finally {
            // Runs on success or exception, so the status never stays running.
            _checkingForUpdates.value = CheckingForUpdatesStatus(running = false)
        }
    }

    /**
     * Each time a check for updates ends, passes every installed tool to [handler]'s refresh hook,
     * so that it can apply what changed on its server since.
     */
    suspend fun refreshApplications(handler: ApplicationHandler) {
        checkingForUpdates.drop(1).filter { !it.running }.collect {
            locals.localItems.value.forEach { item ->
                try {
                    handler.onApplicationRefresh(item)
                } catch (e: Exception) {
                    Logger.warn(e, "${handler.name} failed to refresh $item")
                }
            }
        }
    }
}
