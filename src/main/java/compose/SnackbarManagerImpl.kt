/*
 * Shows snackbars through a SnackbarHostState that the UI supplies later via connect, dropping
 * duplicate requests and logging usage statistics. A mutex guards two pieces of shared state: the
 * ids currently queued or on screen, and the last close time of each competing snackbar.
 * showSnackbar checks and reserves the id under the lock. It then releases the lock while it waits
 * for a connected host and while the snackbar is displayed. Afterwards it retakes the lock to free
 * the id. Display attempts that throw IllegalStateException are retried by retry.
 */
package compose

import androidx.compose.material.SnackbarHostState
import com.jetbrains.toolbox.SnackbarInfo
import com.jetbrains.toolbox.SnackbarResult
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.manager.SnackbarManager
import com.jetbrains.toolbox.manager.StatisticsManager
import java.time.Duration
import java.time.Instant
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import name.kropp.kotlinx.gettext.I18n
import org.tinylog.kotlin.Logger
import androidx.compose.material.SnackbarDuration
import com.jetbrains.toolbox.InAppNotificationDuration

class SnackbarManagerImpl(
    private val statisticsManager: StatisticsManager,
    override val i18n: I18n
) : SnackbarManager {
    /**
     * Set by connect; showSnackbar polls until this is initialized before displaying anything.
     */
    private lateinit var connectedState: SnackbarHostState

    private val mutex = Mutex()
    private val snackbarIds = mutableSetOf<String>()
    /**
     * Entries are overwritten on each close and never removed, so this keeps the latest close time
     * per competing id.
     */
    private val competingSnackbarIdsToCloseTimes = mutableMapOf<String, Instant>()

    companion object {
        // A competing snackbar closed at time t is ignored if requested again up to t plus 3 s
        // (for example at t+2.5 s), and shown again at t+3.1 s.
        private val ignoreCompetingSnackbarDuration = Duration.ofMillis(3000)
    }

    fun connect(snackbarHostState: SnackbarHostState) {
        this.connectedState = snackbarHostState
    }

    override suspend fun showSnackbar(info: SnackbarInfo): SnackbarResult {
        mutex.withLock {
            if (info.id in snackbarIds) {
                Logger.debug("Snackbar with ID=${info.id} is already queued, ignoring the duplicate")
                return SnackbarResult.NoAction
            } else if (info.competing && competingSnackbarIdsToCloseTimes.containsKey(info.id)) {
                val closeTime = competingSnackbarIdsToCloseTimes.getValue(info.id)
                if (closeTime.plus(ignoreCompetingSnackbarDuration) >= Instant.now()) {
                    Logger.debug("Snackbar with ID=${info.id} has just been shown, ignoring the duplicate")
                    return SnackbarResult.NoAction
                }
            }

            // Reserving the id before the lock is released makes a concurrent request with the
            // same id return NoAction.
            snackbarIds.add(info.id)
        }

        // Wait until the UI connects a snackbarHostState
        while (!::connectedState.isInitialized) {
            kotlinx.coroutines.delay(100)
        }

        return try {
            // Up to 10 attempts spaced 500 ms apart, so about 5 s of waiting before the result
            // becomes null.
            retry(10, 500) {
                Logger.debug("Trying to show a snackbar with ID=${info.id}")
                connectedState.showSnackbar(
                    message = info.legacyMessage,
                    actionLabel = info.legacyActionLabel,
                    duration = when (info.duration) {
                        InAppNotificationDuration.Short -> SnackbarDuration.Short
                        InAppNotificationDuration.Long -> SnackbarDuration.Long
                        InAppNotificationDuration.Indefinite -> SnackbarDuration.Indefinite
                    }
                )
            }.normalize()
        } finally {
            // Runs even when display throws or the coroutine is cancelled, so the id is freed and
            // a competing close time is recorded.
            mutex.withLock {
                Logger.debug("Closing a snackbar with ID=${info.id}")
                if (info.competing) {
                    competingSnackbarIdsToCloseTimes[info.id] = Instant.now()
                }
                snackbarIds.remove(info.id)
            }
        }
            .apply {
                // Statistics are logged only for a result other than NoAction that has a
                // notification type; PrimaryAction counts as OK and anything else as CANCEL.
                if (this != SnackbarResult.NoAction) {
                    info.notificationType?.run {
                        statisticsManager.logger.log(
                            Fus.Counters.UI.notifications,
                            if (this@apply == SnackbarResult.PrimaryAction) FusEnums.UIAction.OK else FusEnums.UIAction.CANCEL,
                            FusEnums.UIGenerator.MOUSE,
                            this
                        )
                    }
                }
            }
    }

    private suspend fun <T> retry(
        times: Int,
        delay: Long,
        action: suspend () -> T
    ): T? {
        repeat(times) {
            try {
                return action()
            } catch (exception: IllegalStateException) {
                Logger.warn("Cannot show snackbar: ${exception.message}")
                kotlinx.coroutines.delay(delay)
            }
        }
        Logger.warn("Failed to show snackbar after $times attempts")
        return null
    }
}
