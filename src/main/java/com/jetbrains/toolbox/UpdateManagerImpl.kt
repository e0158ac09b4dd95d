/*
 * Keeps the running application's self-update status current and carries out the self-update.
 * Collectors started in init re-run checkUpdateStatus when the remote feed, the settings or the
 * local items change, and a new UpdateInfo is emitted only when the computed model differs. Both
 * update and installFeedjetItem go through updateToItem, which waits until no pending actions
 * remain, keeps them locked, marks the update as running and calls install. install puts the build
 * into a local channel, and onUpdateInstalled starts it with arguments that make it wait for this
 * process, then exits.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.feed.Capabilities
import com.jetbrains.toolbox.feed.RemoteFeedItem
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.manager.SnackbarManager
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import name.kropp.kotlinx.gettext.I18n
import org.tinylog.kotlin.Logger

class UpdateManagerImpl(
  val remote: RemoteApplicationsAccess,
  internal val locals: LocalApplications,
  private val localsFeed: LocalApplicationsFeed,
  private val notifications: Notifications,
  internal val progressManager: ProgressManager,
  private val pendingActions: ApplicationPendingActions,
  private val settingsManager: SettingsManager,
  private val capabilities: Capabilities,
  private val statisticsManager: StatisticsManagerImpl,
  private val localFilter: UpdateManagerLocalApplicationsFilter,
  private val uiGlobalState: UIGlobalState,
  private val snackbarManager: SnackbarManager,
  private val commandLine: CommandLine,
  private val storageManager: StorageManagerImpl,
  private val i18n: I18n,
  override val coroutineContext: CoroutineContext = SupervisorJob() + Dispatchers.IO
) : RemoteFeedItemInstallHandler, UpdateManager {

  /**
   * True only while updateToItem runs inside the pending-actions lock; buildStatus copies it into
   * updateRunning so observers see an update in progress.
   */
  private val myIsLocked = AtomicBoolean(false)

  /**
   * Replaced as a whole by checkUpdateStatus and read by update, hasUpdate and buildStatus; it
   * starts with no next update, so hasUpdate is false until the first computation.
   */
  private var myDecision: UpdateManagerDecision = UpdateManagerDecision(false, null, UpdateInfo())
  private val state = MutableStateFlow(UpdateInfo())
  override val status = state.asStateFlow()

  init {
    uiGlobalState.launch {
      // collectLatest cancels a check still running when a newer feed value arrives.
      remote.remoteFeed.collectLatest {
        checkUpdateStatus()
      }
    }
    settingsManager.launch {
      // Plain collect runs one check per settings value, in order, without cancelling.
      settingsManager.settings.collect {
        checkUpdateStatus()
      }
    }
    locals.launch {
      locals.localItems.collectLatest {
        checkUpdateStatus()
      }
    }
    locals.launch {
      // Builds downloaded for an earlier self-update are installed by now and no longer needed.
      locals.awaitInitialDetection()
      RemoveSelfItems(this@UpdateManagerImpl).invoke(locals.localItems.value)
    }
  }

  override suspend fun update(automaticUpdate: Boolean) {
    // Because nextUpdate is read again below, the null branch is reached only if checkUpdateStatus
    // replaced the decision between the two reads.
    if (!hasUpdate()) return

    val pbuild = myDecision.nextUpdate
    if (pbuild == null) {
      Logger.debug("Failed to find RemoteFeedItem for update")
      // Automatic updates fail silently apart from the log; only a user-started update shows an
      // error.
      if (!automaticUpdate) {
        notifications.showErrorMessage(i18n.tr("Update not found"))
      }

      return
    }

    updateToItem(pbuild, automaticUpdate)
  }

  private fun buildStatus(): UpdateInfo {
    return myDecision.model.copy(updateRunning = myIsLocked.get())
  }

  override fun hasUpdate(): Boolean {
    return myDecision.nextUpdate != null
  }

  override fun isSupportedFeedjetItem(item: RemoteFeedItem): Boolean {
    return item.applicationType == WellKnownApplications.toolbox
  }

  override suspend fun installFeedjetItem(feedItem: RemoteFeedItem) {
    updateToItem(feedItem, false)
  }

  /**
   * Downloads the feedjet item that describes Toolbox itself and starts the installed build.
   */
  private suspend fun install(item: RemoteFeedItem, automaticUpdate: Boolean) {
    // Closed in the finally block at the end of install on every path, including the early return
    // after a failure.
    val progress = progressManager.createProgress(trl("Installing…"), ActionProgress.ProgressType.INDETERMINATE)

    val TOOLBOX_SELF_DEFAULT_UPDATE_CHANNEL = "self"
    val channelDir = localsFeed.getChannelDir(
      WellKnownApplications.toolbox,
      TOOLBOX_SELF_DEFAULT_UPDATE_CHANNEL
    )
    val channel = LocalChannel(
      false,
      channelDir,
      WellKnownApplications.toolbox,
      TOOLBOX_SELF_DEFAULT_UPDATE_CHANNEL,
      true
    )

    // Only the start is logged on success; a finished event is logged only when installation
    // throws, with result cancelled or failed.
    logUpdateSelf("started", progress.id, item.build.toString(), isAutoUpdate = automaticUpdate)

    try {
      try {
        // The first component is the installed local item that is handed to onUpdateInstalled; the
        // second is not used.
        val (result, _) = locals.install(
          InstallItem(
            channel = channel,
            remoteItem = item,
            patches = null
          ), channel, progress, emptyList()
        )

        onUpdateInstalled(result, automaticUpdate)
      } catch (t: Throwable) {
        Logger.error(t, "Failed to install update. ${item.version}. ")
        // A cancelled progress is logged as cancelled and shows no error message to the user.
        if (progress.state.value.isCanceled) {
          logUpdateSelf("finished", progress.id, item.build.toString(), "cancelled", automaticUpdate)
        } else {
          logUpdateSelf("finished", progress.id, item.build.toString(), "failed", automaticUpdate)
          notifications.showErrorMessage(i18n.tr("Unknown error"))
        }
        return
      }
    } finally {
      progress.close()
    }
  }

  private suspend fun updateToItem(item: RemoteFeedItem, automaticUpdate: Boolean) {
    // installFeedjetItem does not check the type itself, so this guard rejects feed items of any
    // other application.
    if (item.applicationType != WellKnownApplications.toolbox) {
      notifications.showErrorMessage(i18n.tr("Update failed: Incompatible application type"))
      return
    }

    Logger.info("Scheduled update to $item")

    // Locking all pending actions keeps other installs from running while this process replaces
    // itself.
    pendingActions.waitNoPendingActionsAndLockAll {
      Logger.info("Completed wait for pending actions. Executing update")

      // On a throw the running flag is cleared and re-emitted before rethrowing, so the status
      // does not stay in the running state.
      try {
        myIsLocked.set(true)
        state.emit(buildStatus())
        install(item, automaticUpdate)
      } catch (e: Throwable) {
        myIsLocked.set(false)
        state.emit(buildStatus())
        throw e
      }

      myIsLocked.set(false)
      state.emit(buildStatus())
    }
  }


  private suspend fun onUpdateInstalled(feedItem: LocalFeedItem, automaticUpdate: Boolean) {
    Logger.debug("Upgrade: starting installed build")

    val runTask = locals.run(feedItem)
    // Passing the current pid lets the new build wait until this process has exited.
    val arguments = mutableListOf("--install", "--wait-for-pid", getPid().toString())

    // On macOS the new build is also told the canonical application directory to install into.
    if (OS.isMac) {
      val path = StandardPaths.applicationDir
      Logger.info("Downloaded fresh update to $path")
      arguments.add("--install-target")
      arguments.add(path.canonicalPath)
    }
    if (commandLine.isDebug()) {
      arguments.add("--debug")
    }

    // If the window is not focused, the new build is started minimized.
    if (!uiGlobalState.isWindowFocused) {
      arguments.add("--minimize")
    }

    try {
      runTask.start(arguments)
      // When a window is shown, it is hidden and disposed, followed by a one-second pause before
      // the process exits.
      if (uiGlobalState.isWindowShown) {
        uiGlobalState.hideAndDisposeWindow()
        delay(1000L)
      }
      exitGracefully(
        statisticsManager, "The updated app is starting, closing the current process"
      )
    } catch (t: Throwable) {
      // If starting or exiting fails, the error is logged at info level, a generic error is shown,
      // and this process keeps running.
      Logger.info(t, "Failed to prepare update ${t.message}")
      notifications.showErrorMessage(i18n.tr("Unknown error"))
    }
  }

  private fun getPid(): Long = ProcessHandle.current().pid()

  /**
   * Recomputes the update manager decision for local applications and compares its [UpdateInfo] model
   * structurally with the previous one. If the models differ, incompatibilities are reported and the new
   * status is emitted.
   */
  internal suspend fun checkUpdateStatus() {
    val previousModel = myDecision.model
    myDecision = localFilter.compute()

    if (previousModel != myDecision.model) {
      // buildStatus overlays the current running flag on the freshly computed model.
      val newStatus = buildStatus()
      reportOfIncompatibilities(newStatus)
      // emit state only if an update of UpdateInfo exists
      state.emit(newStatus)
    }
  }

  private suspend fun reportOfIncompatibilities(status: UpdateInfo) {
    if (status.compatibilityIssues.isNotEmpty()) {
      Logger.info("Self update is available, but incompatible: ${status.compatibilityIssues.joinToString()}")

      // The snackbar is shown at most once per version after the user takes the primary action:
      // for example, with latestVersion X and stored version X it is skipped, while a dismissed
      // snackbar appears again on the next model change.
      if (storageManager.storage.value.compatibilityIssuesVersion != status.latestVersion) {
        // The non-null assertion requires latestVersion to be set whenever compatibility issues
        // are present.
        val info = snackbarManager.incompatibleUpdate(status.latestVersion!!, status.compatibilityIssues)

        if (snackbarManager.showSnackbar(info) == SnackbarResult.PrimaryAction) {
          storageManager.storage.update {
            it.copy(compatibilityIssuesVersion = status.latestVersion)
          }
        }
      }
    }
  }

  /**
   * Sends one statistics counter event for the self-update; result stays null for the started
   * stage.
   */
  private fun logUpdateSelf(stage: String, id: Int, build: String, result: String? = null, isAutoUpdate: Boolean = false) {
    statisticsManager.logger.logVararg(Fus.Counters.ToolAction.update, LogUpdateSelf(id, stage, isAutoUpdate, build, result))
  }
}
