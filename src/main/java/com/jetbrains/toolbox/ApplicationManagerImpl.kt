/*
 * Most actions follow the same path. They look up the tool's local entry in the current model and
 * run the work under a progress that withProgress ties to the tool's channel through the pending
 * actions. They then log a usage counter with the outcome and finish with refresh, which reloads
 * the local feed before asking the model holder for a new model. The collectors started in init
 * turn each new model or pending-progress change into a published ModelJson, report local
 * statuses, and react to channel settings, auth events and settings changes. patchOutcomes carries
 * a patch result from doUpdateApplication to logUpdate under the same progress id. Errors raised
 * before withProgress starts, such as a missing entry, reach the caller rather than the user.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.accounts.AccountManager
import com.jetbrains.toolbox.datamodel.ApplicationIdAndChannel
import com.jetbrains.toolbox.datamodel.ApplicationManagerModel
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelLocalEntry
import com.jetbrains.toolbox.datamodel.ChannelSettings
import com.jetbrains.toolbox.datamodel.ModelHolder
import com.jetbrains.toolbox.datamodel.OpenItem
import com.jetbrains.toolbox.datamodel.ToolOpenItem
import com.jetbrains.toolbox.datamodel.ToolSettingsModel
import com.jetbrains.toolbox.datamodel.settings.SettingsModelSectionProvider
import com.jetbrains.toolbox.feed.ApplicationType
import com.jetbrains.toolbox.feed.LicenseAgreement
import com.jetbrains.toolbox.feed.RemoteFeedItem
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.manager.DownloadManager
import com.jetbrains.toolbox.manager.SnackbarManager
import com.jetbrains.toolbox.datamodel.project.ProjectManager
import java.io.File
import java.net.URI
import java.util.concurrent.ConcurrentHashMap
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.flow.merge
import kotlinx.coroutines.launch
import name.kropp.kotlinx.gettext.I18n
import org.tinylog.kotlin.Logger

/**
 * Carries out the user's actions on tools (install, update, roll back, uninstall, launch, settings)
 * through the local applications, and publishes the model of installed and available tools.
 */
class ApplicationManagerImpl(
  internal val locals: LocalApplications,
  private val remotes: RemoteApplicationsAccess,
  private val projectManager: ProjectManager,
  internal val historyHolder: LocalApplicationsHistoryHolder,
  private val modelHolder: ModelHolder,
  private val notifications: Notifications,
  internal val progressManager: ProgressManager,
  internal val pending: ApplicationPendingActions,
  private val appConfig: ChannelSettingsManager,
  internal val settingsManager: SettingsManager,
  internal val storageManager: StorageManagerImpl,
  private val downloadManager: DownloadManager,
  private val osApplicationHandler: ApplicationHandler,
  private val applicationHandlers: List<ApplicationHandler>,
  private val activeHandler: LocalApplicationsActiveHandler,
  private val settingsModelBuilders: List<SettingsModelSectionProvider>,
  internal val statisticsManager: StatisticsManagerImpl,
  private val snackbarManager: SnackbarManager,
  private val backgroundTaskScheduler: BackgroundTaskScheduler,
  private val accountManager: AccountManager,
  private val applicationsRefresher: ApplicationsRefresher,
  private val uiGlobalState: UIGlobalState,
  private val i18n: I18n,
  override val coroutineContext: CoroutineContext = SupervisorJob() + Dispatchers.IO + LoggingCoroutineExceptionHandler,
) : ApplicationManager, ProtocolHandler, RemoteFeedItemInstallHandler {

  /**
   * Starts as an empty ModelJson; state is its read-only view.
   */
  internal val _state = MutableStateFlow(ModelJson())
  override val state: StateFlow<ModelJson> = _state.asStateFlow()
  /**
   * Taken as is from the refresher, so both report the same status.
   */
  override val checkingForUpdates: StateFlow<CheckingForUpdatesStatus> = applicationsRefresher.checkingForUpdates

  /**
   * Null until the model holder has built a first model; actions that need an entry fail in
   * localEntry until then.
   */
  private val model: ApplicationManagerModel? get() = modelHolder.model.value

  /** The patch outcome of each tool update, by its progress id, until the update is logged. */
  private val patchOutcomes = ConcurrentHashMap<Int, PatchOutcome>()

  /**
   * 0 while there is no model.
   */
  val updatesCount: Long get() = (model?.getDefaultUpdatesCount() ?: 0).toLong()

  /**
   * The collectors run in this class's own scope, whose SupervisorJob keeps one failing collector
   * from cancelling the others.
   */
  init {
    val publisher = ApplicationStatusesPublisher(this)
    val reporter = ReportLocalStatuses(this)
    // One collector, so a publish that read an older model never lands after a newer one.
    launch { merge(modelHolder.model, pending.pendingProgress).collect { publisher.publish() } }
    // The reporter never sees the null model that exists before the first build.
    launch { modelHolder.model.filterNotNull().collect { reporter.onModel(it) } }
    // Any change to channel settings asks for a new model.
    launch { appConfig.channelSettingsUpdated.collect { modelHolder.doExplicitRequest(ModelUpdateReason.CHANNEL_SETTINGS_UPDATED) } }
    val authHandler = AuthEventHandler(this)
    launch { accountManager.authEvent.collect { authHandler.onAuthEvent(it) } }
    val settingsHandler = SelfSettingsChangeHandler(this)
    // previous starts at the current value, and the state flow replays that value first, so the
    // first call gets the same settings twice. Each later call gets the old and the new values.
    launch {
      var previous = settingsManager.settings.value
      settingsManager.settings.collect { settingsHandler.onSettingsChanged(previous, it); previous = it }
    }
    // Registers a refresh of the applications list with the background scheduler.
    backgroundTaskScheduler.schedule { scheduleApplicationsListRefresh(ModelUpdateReason.SCHEDULED_UPDATE) }
  }

  /**
   * Without a model an empty ModelJson is returned.
   */
  internal fun getApplicationStatuses(): ModelJson = model?.toJSON(pending) ?: ModelJson()

  /**
   * Handlers are called one by one in list order. A failing handler is logged and the rest still
   * run, so a notification never fails the action that sent it.
   */
  internal suspend fun notifyApplication(block: suspend ApplicationHandler.() -> Unit) {
    for (handler in applicationHandlers) {
      try {
        handler.block()
      } catch (t: Throwable) {
        Logger.error(t, "Handler ${handler.name} failed")
      }
    }
  }

  /**
   * The local feed is updated first so that the model built for reason sees the current installs.
   */
  private suspend fun refresh(reason: ModelUpdateReason = ModelUpdateReason.LOCAL_FEED_UPDATED) {
    locals.updateLocalFeed()
    modelHolder.doExplicitRequest(reason)
  }

  /**
   * Throws through errorResult when there is no model, or no entry for that type and channel.
   */
  private fun localEntry(applicationType: ApplicationType, channelId: String): ApplicationManagerModelLocalEntry =
    model?.findLocalEntry(applicationType, channelId) ?: errorResult("$applicationType $channelId is not installed")

  /**
   * Runs [action] under a progress that holds the entry's channel; another action on the same
   * channel makes it fail. A failure is shown to the user.
   */
  private suspend fun <T> withProgress(item: LocalFeedItem?, title: String, action: suspend (ActionProgress) -> T): T? =
    progressManager.createProgress(trl(title), ActionProgress.ProgressType.INDETERMINATE, true).use { progress ->
      try {
        // subscribe returns null when another progress already holds the channel; the error thrown
        // here is caught below like any other failure.
        if (item != null && pending.subscribe(item, progress) == null) {
          errorResult("Another action is running for ${item.feedItem.name}")
        }
        // Any failure is logged, put on the progress and shown, and null is returned; callers
        // compare the result with null to tell success from failure.
        action(progress)
      } catch (t: Throwable) {
        Logger.error(t, "$title failed")
        progress.error(trl(t.message ?: title))
        notifications.showErrorMessage(t.message ?: "$title failed")
        null
      }
    }

  override suspend fun scheduleApplicationsListRefresh(reason: ModelUpdateReason) =
    applicationsRefresher.scheduleApplicationsListRefresh(reason)

  /**
   * Opens [projectPath] with the build that [toolOpenItem] names, else with an installed tool of [appData].
   */
  override suspend fun openProject(projectPath: String, toolOpenItem: OpenItem, appData: Set<OpenItem>) {
    // The named item wins when it is installed; otherwise the first installed item of appData, in
    // its iteration order, is used.
    val target = toolOpenItem.takeIf { it.installed } ?: appData.firstOrNull { it.installed }
      ?: errorResult("No installed tool can open $projectPath")
    val entry = localEntry(target.applicationType, target.channelId)
    // Falls back to the entry's active item when no open item has the target's build.
    val item = entry.getOpenItems().firstOrNull { it.build == target.build } ?: entry.localItem
    locals.run(item).startActivateProject(projectPath)
  }

  override suspend fun activateApplication(applicationType: ApplicationType, channelId: String, feedItem: ToolOpenItem.FeedItem?) {
    val entry = localEntry(applicationType, channelId)
    // Without a matching activate item, the active build is brought to the front.
    val item = entry.findActivateItem(feedItem) ?: entry.localItem
    locals.run(item).startActivateFrame()
  }

  override suspend fun startApplication(applicationType: ApplicationType, channelId: String, arguments: List<String>) {
    locals.run(localEntry(applicationType, channelId).localItem).start(arguments)
  }

  override suspend fun installApplication(applicationType: ApplicationType, build: BuildNumber): Result<LocalFeedItem> =
    installApplication(applicationType, build, external = false)

  /**
   * Only an exact type and build match in the current remote feed is installed; a missing one
   * comes back as a failed Result rather than a thrown error.
   */
  private suspend fun installApplication(applicationType: ApplicationType, build: BuildNumber, external: Boolean): Result<LocalFeedItem> {
    val item = remotes.remoteFeed.value.items.firstOrNull { it.applicationType == applicationType && it.build == build }
      ?: return Result.failure(ResultException("$applicationType $build is not in the feed"))
    return install(item, external)
  }

  private suspend fun install(item: RemoteFeedItem, external: Boolean): Result<LocalFeedItem> {
    // A tool whose licence agreement is not accepted yet is installed from the agreement screen.
    val agreement = item.licenseAgreement
    // The remote entry of the same type, as JSON, is what the agreement screen shows next to the
    // item.
    val tool = model?.remoteEntries?.map { it.toJSON() }?.firstOrNull { it.feedItem.applicationType == item.applicationType }
    // Acceptance is looked up by the agreement's full HTML, the same key acceptLicenseAgreement
    // stores.
    if (agreement != null && tool != null && !storageManager.isLicenseAgreementAccepted(agreement.fullHtml)) {
      uiGlobalState.state.value = UIModalState.LicenseAgreement(ToolAndItem(tool, item))
      return Result.failure(ResultException("The licence agreement of ${item.name} is not accepted"))
    }
    // Every failure below, including a busy channel, ends as Result.failure after it has been
    // logged and shown.
    return runCatching {
    progressManager.createProgress(trl("Installing…")).use { progress ->
      val installItem = InstallItem(null, item, null)
      // A new channel is allocated before the channel is claimed in the pending actions.
      val channel = locals.allocNewChannel(installItem, progress)
      pending.subscribe(installItem, channel, progress) ?: errorResult("Another action is running for ${item.name}")
      // The install counter is written whether the install succeeds, is cancelled or fails. The
      // patch outcome of a fresh install is dropped.
      val (installed, _) = progress.logged({
        statisticsManager.logger.logVararg(Fus.Counters.ToolAction.install, InstallToolLog(progress.id, item.applicationType.id, "finished", item.build.toString(), it, external))
      }) { locals.install(installItem, channel, progress, applicationHandlers) }
      // After a successful install, the active handler and the application handlers are told, the
      // item's freshness is handled and the model is rebuilt, in that order.
      activeHandler.onAppInstalled(installed)
      notifyApplication { InstallCompletedNotifier(installed, progress)(this) }
      FeedjetItemFreshness(this, item)(this)
      refresh()
      installed
    }
  }.onFailure {
    Logger.error(it, "Failed to install $item")
    notifications.showErrorMessage(it.message ?: "Failed to install ${item.name}")
  }
  }

  /**
   * Every item except the program's own application type can be installed this way.
   */
  override fun isSupportedFeedjetItem(item: RemoteFeedItem): Boolean = item.applicationType != WellKnownApplications.toolbox

  override suspend fun installFeedjetItem(item: RemoteFeedItem) {
    // install has already shown the failure; getOrThrow passes it on to the caller too.
    install(item, true).getOrThrow()
  }

  /**
   * Only the host and path are checked (host toolbox, path /install); the scheme and query are not
   * looked at here.
   */
  override fun canHandle(uri: URI): Boolean = uri.host == "toolbox" && uri.path == "/install"

  /**
   * `jetbrains://toolbox/install?id=<application type>&build=<build>` installs that build from the feed.
   */
  override suspend fun handle(uri: URI) {
    // Without an id the link is ignored. Without a build, the newest build of that id in the
    // remote feed is taken; for example, 232.2 is chosen out of 231.1 and 232.2. With no such
    // build the link is ignored too.
    val query = uri.parseQuery()
    val id = query["id"] ?: return
    val build = query["build"]?.let { BuildNumber(it) }
      ?: remotes.remoteFeed.value.items.filter { it.applicationType.id == id }.maxOfOrNull { it.build } ?: return
    // The window is shown before the install starts.
    uiGlobalState.showWindow()
    // A link starts the install from outside; its failure reaches JetBrainsProtocolHandler.
    installApplication(ApplicationType(id), build, external = true).getOrThrow()
  }

  override suspend fun uninstallApplication(applicationType: ApplicationType, channelId: String) {
    val entry = localEntry(applicationType, channelId)
    val done = withProgress(entry.localItem, "Uninstalling…") { progress ->
      notifyApplication { UninstallStartNotifier(entry.localItem)(this) }
      // Each installed build is removed, or only the active one when the entry lists none.
      // Handlers hear of each removal before its files go.
      for (item in entry.getInstalledItems().ifEmpty { listOf(entry.localItem) }) {
        notifyApplication { onApplicationRemoved(item) }
        locals.uninstall(item, progress)
      }
      notifyApplication { onApplicationUninstalled(entry.localItem, progress) }
      activeHandler.onAppRemoved(entry.localItem)
      // Only a channel the program made itself loses its settings and is cleaned up; a detected
      // install keeps them.
      if (!entry.isDetected) {
        appConfig.removeSettings(entry.getChannel())
        locals.cleanupOldChannel(entry.getChannel())
      }
    } != null
    // The uninstall counter is logged, and the model refreshed, whether or not the uninstall
    // succeeded.
    statisticsManager.logger.logVararg(Fus.Counters.ToolAction.uninstall, if (done) UninstallSucceededLogger(entry.localItem) else UninstallFailedLogger(entry.localItem))
    refresh()
  }

  override suspend fun updateApplication(applicationType: ApplicationType, channelId: String) {
    val entry = localEntry(applicationType, channelId)
    // acceptSkipped = true lets a user-requested update take a build the user skipped before;
    // updateAllInstalledApplications calls without it.
    val update = entry.getDefaultUpdateItem(acceptSkipped = true) ?: errorResult("No update for $applicationType")
    // auto is false, so updateApplication itself shows a failure to the user.
    withProgress(entry.localItem, "Updating…") { updateApplication(entry, update, it, false) }
  }

  /**
   * Updates [local] to [update] under [progress], which the caller already holds for the channel.
   */
  suspend fun updateApplication(local: ApplicationManagerModelLocalEntry, update: InstallItem, progress: ActionProgress, auto: Boolean, all: Boolean = false) {
    // Failures are handled here, so an enclosing withProgress sees success; only a manual update
    // (auto false) shows an error message.
    try {
      progress.logged({ logUpdate(local, update, progress, auto, all, it) }) { UpdateInstalledApplicationLambda(local, this, update, progress)() }
    } catch (t: Throwable) {
      Logger.error(t, "Failed to update ${local.localItem}")
      if (!auto) notifications.showErrorMessage(t.message ?: "Update failed")
    }
    // A new model is requested after success and failure alike.
    modelHolder.doExplicitRequest(ModelUpdateReason.LOCAL_FEED_UPDATED)
  }

  override suspend fun updateLocalApplication(applicationType: ApplicationType, channelId: String) {
    val entry = localEntry(applicationType, channelId)
    val update = entry.getDefaultUpdateItem(acceptSkipped = true) ?: errorResult("No update for $applicationType")
    // The update goes through doUpdateLocalApplication, which installs into a new channel.
    // logUpdate records it as a reinstall when the entry is detected.
    withProgress(entry.localItem, "Updating…") { p ->
      p.logged({ logUpdate(entry, update, p, false, false, it) }) { doUpdateLocalApplication(update, p, entry.rootItem.build, true) }
    }
    refresh()
  }

  override suspend fun updateAllInstalledApplications() {
    // Entries run one after another, each under its own progress, with all set to true for the
    // counter. An entry without an update is skipped. A failure in one entry does not stop the
    // rest, because updateApplication catches it.
    model?.localEntries?.forEach { entry ->
      val update = entry.getDefaultUpdateItem() ?: return@forEach
      withProgress(entry.localItem, "Updating…") { updateApplication(entry, update, it, false, true) }
    }
  }

  /**
   * Runs [action] and hands [log] its result: succeeded, else cancelled or failed as the progress
   * tells.
   */
  private suspend fun <T> ActionProgress.logged(log: (String) -> Unit, action: suspend () -> T): T =
    runCatching { action() }
      .also { log(if (it.isSuccess) "succeeded" else if (state.value.isCanceled) "cancelled" else "failed") }
      .getOrThrow()

  /** Logs the update of [local] to [update]; a detected tool is reinstalled into a channel of its own. */
  private fun logUpdate(local: ApplicationManagerModelLocalEntry, update: InstallItem, progress: ActionProgress, auto: Boolean, all: Boolean, result: String) {
    // tool, from and to are the id and builds written to the counter.
    val (tool, from, to) = Triple(local.applicationType.id, local.rootItem.build.toString(), update.remoteItem.build.toString())
    // A detected tool's update is logged as a reinstall, without patch information.
    if (local.isDetected) {
      statisticsManager.logger.logVararg(Fus.Counters.ToolAction.reinstall, ReinstallToolLog(progress.id, tool, "finished", from, to, all, result))
      return
    }
    // remove also clears the entry. When doUpdateApplication never stored one, for example because
    // the install failed, the outcome is "no patches". A stored FAILED_DOWNLOAD gives "failed
    // download".
    val patch = when (patchOutcomes.remove(progress.id)) {
      PatchOutcome.SUCCEEDED -> "succeeded"
      PatchOutcome.FAILED -> "failed apply"
      PatchOutcome.FAILED_DOWNLOAD -> "failed download"
      else -> "no patches"
    }
    statisticsManager.logger.logVararg(Fus.Counters.ToolAction.update, UpdateToolLog(progress.id, tool, "finished", from, to, all, auto, result, patch))
  }

  /**
   * Installs [update] into the channel of [local] and makes it the active build; the previous
   * build stays for an instant rollback.
   */
  internal suspend fun doUpdateApplication(
    local: ApplicationManagerModelLocalEntry,
    update: InstallItem,
    progress: ActionProgress,
    downgrade: Boolean,
    notify: Boolean,
  ): LocalFeedItem {
    // locals.install returns the new item and the patch outcome, which is null when none is
    // reported.
    val (result, patch) = locals.install(update, local.getChannel(), progress, applicationHandlers)
    appConfig.updateSettings(local.getChannel(), SkippedBuildRemover(update))
    // A downgrade is announced as a non-instant rollback and stores no patch outcome. A forward
    // update stores one (NO_PATCHES when null) for logUpdate to read under the same progress id.
    if (downgrade) {
      activeHandler.onAppRollback(local.localItem, result, instant = false)
      notifyApplication { DowngradeChangedNotifier(result, local.localItem, progress)(this) }
    } else {
      patchOutcomes[progress.id] = patch ?: PatchOutcome.NO_PATCHES
      activeHandler.onAppUpdate(result)
      notifyApplication { ApplicationChangedNotifier(result, local, progress)(this) }
    }
    // Shown only when notify is set; the downgrade path passes false.
    if (notify) notifications.showInfoMessage(i18n.tr("{{name}} updated", "name" to result.feedItem.name))
    return result
  }

  /**
   * A detected (manually installed) tool is updated by installing the new build into a channel of
   * its own.
   */
  internal suspend fun doUpdateLocalApplication(update: InstallItem, progress: ActionProgress, from: BuildNumber, notify: Boolean): LocalFeedItem {
    Logger.info("Updating a detected tool from $from to ${update.remoteItem.build}")
    // The new build goes into a freshly allocated channel; the detected install is not touched
    // here.
    val channel = locals.allocNewChannel(update, progress)
    val (installed, _) = locals.install(update, channel, progress, applicationHandlers)
    activeHandler.onAppInstalled(installed)
    notifyApplication { InstallCompletedNotifier(installed, progress)(this) }
    if (notify) notifications.showInfoMessage(i18n.tr("{{name}} updated", "name" to installed.feedItem.name))
    return installed
  }

  override suspend fun downgradeApplication(applicationType: ApplicationType, channelId: String) {
    val entry = localEntry(applicationType, channelId)
    // A missing entry or downgrade throws before withProgress starts, so the caller gets the error
    // rather than an error message.
    val downgrade = entry.getDowngradeItem() ?: errorResult("No downgrade for $applicationType")
    // doUpdateApplication runs with downgrade = true and notify = false, so no success message is
    // shown.
    withProgress(entry.localItem, "Downgrading…") { p ->
      p.logged({
        statisticsManager.logger.logVararg(Fus.Counters.ToolAction.downgrade, DowngradeToolLog(p.id, applicationType.id, "finished", entry.rootItem.build.toString(), downgrade.remoteItem.build.toString(), it))
      }) { doUpdateApplication(entry, downgrade, p, true, false) }
    }
    refresh()
  }

  override suspend fun rollbackApplication(applicationType: ApplicationType, channelId: String) {
    val entry = localEntry(applicationType, channelId)
    // With no build kept for an instant rollback, the full downgrade install is done instead.
    val rollback = entry.getInstantRollbackItem() ?: return downgradeApplication(applicationType, channelId)
    val done = withProgress(entry.localItem, "Rolling back…") { progress ->
      activeHandler.onAppRollback(entry.localItem, rollback)
      notifyApplication { DowngradeChangedNotifier(rollback, entry.localItem, progress)(this) }
    } != null
    // The rollback is logged from the entry's root build to the rollback build, whatever the
    // outcome.
    val result = if (done) "succeeded" else "failed"
    statisticsManager.logger.logVararg(Fus.Counters.ToolAction.rollback, RollbackToolLog(applicationType.id, result, entry.rootItem.build.toString(), rollback.build.toString()))
    refresh()
  }

  override suspend fun skipDefaultUpdateItem(applicationType: ApplicationType, channelId: String) {
    val entry = localEntry(applicationType, channelId)
    // With nothing to skip, the call returns silently, without a counter.
    val update = entry.getDefaultUpdateItem() ?: return
    // The filter is read from the channel's current settings, gains the skipped build and is
    // written back, so builds skipped earlier are kept.
    val filter = LocalApplicationsFilter.fromSettingsJSON(entry.getSettings())
    filter.skipUpdate(update.remoteItem.build)
    appConfig.updateSettings(entry.getChannel(), LocalSettingsUpdater(filter, this))
    statisticsManager.logger.logVararg(Fus.Counters.ToolAction.skipUpdate, SkipUpdateLogAction(entry.localItem, entry, update.remoteItem))
  }

  override suspend fun acceptLicenseAgreement(licenseAgreement: LicenseAgreement) {
    // The agreement is stored under its full HTML, the modal is closed and a new model is
    // requested; the install itself is not restarted here.
    storageManager.setLicenseAgreementAccepted(licenseAgreement.fullHtml)
    uiGlobalState.state.value = UIModalState.Normal
    modelHolder.doExplicitRequest(ModelUpdateReason.SETTINGS_CHANGED)
  }

  override fun declineLicenseAgreement(licenseAgreement: LicenseAgreement) {
    Logger.info("License agreement declined")
    // Declining only closes the modal.
    uiGlobalState.state.value = UIModalState.Normal
  }

  /**
   * Removes every build that is neither the active one nor kept for an instant rollback.
   */
  override suspend fun purgeOldVersions(scheduleAutomaticPurge: Boolean) {
    // With true, the purge runs later in this class's scope and the call returns at once; the
    // launched run passes false.
    if (scheduleAutomaticPurge) {
      launch { purgeOldVersions(false) }
      return
    }
    // Detected tools are never purged; with no model the call returns without a refresh.
    val entries = model?.localEntries?.filterNot { it.isDetected } ?: return
    for (entry in entries) {
      // Both callers (the "Remove Previous Versions" button, keeping a single version) want every build but the active one gone.
      val keep = listOf(File(entry.localItem.installDir))
      // Each entry gets its own progress, so a failure on one is shown and the loop goes on to the
      // next.
      withProgress(entry.localItem, "Removing previous versions…") { progress ->
        locals.cleanUp(entry.getInstalledItems(), progress, keep) { item -> CleanUpActionNotifier(item)(osApplicationHandler) }
      }
    }
    refresh()
  }

  override suspend fun saveChannelSettings(applicationType: ApplicationType, channelId: String, channelSettings: ChannelSettings) {
    appConfig.saveChannelSettings(localEntry(applicationType, channelId).getChannel(), channelSettings)
  }

  override suspend fun applySettingsModel(applicationType: ApplicationType, channelId: String, settingsModel: ToolSettingsModel) {
    val item = localEntry(applicationType, channelId).localItem
    // Every section provider applies its part of settingsModel, in list order, before a new model
    // is requested.
    settingsModelBuilders.forEach { it.applyModelSettingsSection(item, settingsModel) }
    modelHolder.doExplicitRequest(ModelUpdateReason.CHANNEL_SETTINGS_UPDATED)
  }

  override suspend fun openUserVmOptionsFile(applicationType: ApplicationType, channelId: String, osIntegrationManager: OSIntegrationManager) {
    val file = localEntry(applicationType, channelId).localItem.vmOptionsPath
    // An empty file is created first, so the editor always opens an existing file.
    if (!file.exists()) file.createNewFile()
    osIntegrationManager.editFile(file.path)
  }

  override suspend fun reorderTools(applications: List<ApplicationIdAndChannel>, appId: String) {
    // Items that match a detected entry by type and channel are stored as the manual order, and
    // the rest as the local order, each keeping its order in applications. With [A, B, C] and B
    // detected, manual is [B] and local is [A, C].
    val detected = model?.localEntries?.filter { it.isDetected }?.map { ApplicationIdAndChannel(it.applicationType, it.getChannelId()) }.orEmpty()
    val (manual, local) = applications.partition { it in detected }
    settingsManager.settings.update { it.copy(ordering = it.ordering.copy(local = local, manual = manual)) }
    modelHolder.doExplicitRequest(ModelUpdateReason.SETTINGS_CHANGED)
  }

  override suspend fun updateToolsInstallLocation(installLocation: String) {
    // The new location is set only once no action is pending, with all actions locked while it
    // changes.
    pending.waitNoPendingActionsAndLockAll {
      settingsManager.settings.update { it.copy(install_location = installLocation) }
    }
    // refresh reloads the local feed before the model is rebuilt for SETTINGS_CHANGED.
    refresh(ModelUpdateReason.SETTINGS_CHANGED)
  }

  override suspend fun resetToolSettings(applicationType: ApplicationType, channelId: String) {
    val entry = localEntry(applicationType, channelId)
    // The stored channel settings are removed before the handlers reset the item. A new model is
    // requested afterwards even if the reset failed.
    appConfig.removeSettings(entry.getChannel())
    withProgress(entry.localItem, "Resetting settings…") { progress ->
      notifyApplication { reset(entry.localItem); onApplicationRefresh(entry.localItem, progress) }
    }
    modelHolder.doExplicitRequest(ModelUpdateReason.CHANNEL_SETTINGS_UPDATED)
  }

  /**
   * Lets the handlers recreate the OS links (shortcuts, launch scripts) of every active build.
   */
  suspend fun bulkUpdateOSLinks() {
    // Entries are handled one at a time, each under a hidden, non-cancellable progress; only the
    // active build of each is passed to the handler.
    model?.localEntries?.forEach { entry ->
      progressManager.createProgress(trl("Updating links"), ActionProgress.ProgressType.HIDDEN, false).use {
        BulkUpdateOsLinksHandler(entry.localItem, it)(osApplicationHandler)
      }
    }
  }

  suspend fun setAutoUpdateAllTools(enabled: Boolean) {
    // Detected tools are skipped; each remaining channel's installAutomatically is set to enabled.
    model?.localEntries?.filterNot { it.isDetected }?.forEach { entry ->
      appConfig.updateSettings(entry.getChannel()) { it.installAutomatically = enabled }
    }
  }

  /**
   * In findDominatingActivationItem, false sorts before true, so any build the program installed
   * beats a detected one. With installed 231.1 and detected 241.1, 231.1 is returned. Among builds
   * of the same kind the higher one wins, and a type with no items gives null.
   */
  companion object {
    /**
     * The newest build of [applicationType] among [localItems] that the program installed, else
     * the newest detected one.
     */
    fun findDominatingActivationItem(localItems: List<LocalFeedItem>, applicationType: ApplicationType): LocalFeedItem? =
      localItems.filter { it.applicationType == applicationType }
        .sortedWith(compareBy<LocalFeedItem> { it.isDetected }.thenByDescending { it.build })
        .firstOrNull()
  }
}
