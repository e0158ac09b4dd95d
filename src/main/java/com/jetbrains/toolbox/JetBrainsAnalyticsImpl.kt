/*
 * Records usage statistics through one FeatureUsageLogger whose on/off flag mirrors the statistics
 * setting: it is read from the settings when the logger is built, and afterwards it changes only
 * through enable, which updates both. The add methods turn settings, installed tools, projects and
 * accounts into state events on that logger. forceSend empties the event log into the sent-events
 * log while holding the logger's lock, so any other code that locks the logger waits for the move
 * to finish.
 */
package com.jetbrains.toolbox

import com.jetbrains.fus.reporting.lion3.FeatureUsageLogger
import com.jetbrains.toolbox.accounts.AccountManager
import com.jetbrains.toolbox.accounts.JetBrainsAccount
import com.jetbrains.toolbox.accounts.SpaceAccount
import com.jetbrains.toolbox.accounts.ToolboxEnterpriseAccount
import com.jetbrains.toolbox.datamodel.ChannelSettings
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelLocalEntry
import com.jetbrains.toolbox.datamodel.SelfSettings
import com.jetbrains.toolbox.datamodel.project.ProjectsModel
import com.jetbrains.toolbox.feed.logic.DefaultApplicationQuality
import com.jetbrains.toolbox.feed.logic.isBetterThan
import com.jetbrains.toolbox.feed.logic.orDefault
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.manager.DownloadManager
import com.jetbrains.toolbox.manager.ServiceManager
import com.jetbrains.toolbox.manager.StorageManager
import java.io.File
import kotlinx.coroutines.flow.update
import org.tinylog.kotlin.Logger

/**
 * Usage statistics: events go to the event log at [eventLogPath] while the user allows it; events
 * handed on are kept in the log at [sentEventLogPath].
 */
class JetBrainsAnalyticsImpl(
  deviceId: String,
  private val eventLogPath: String,
  private val sentEventLogPath: String,
  private val progressManager: ProgressManager,
  internal val settingsManager: SettingsManager,
  private val downloadManager: DownloadManager,
  private val storage: StorageManager,
  private val performanceMetrics: PerformanceMetrics?,
  private val keychain: Keychain,
) : JetBrainsAnalytics {
  override val logFilePath: String get() = eventLogPath

  /**
   * The internal-mode flag is passed once at construction; later changes to it don't reach this
   * logger.
   */
  override val logger = FeatureUsageLogger(
    File(eventLogPath),
    "toolbox",
    Build.buildNumber.toString(),
    deviceId,
    settingsManager.settings.value.internal.enabled,
  ).also { it.enabled = settingsManager.settings.value.statistics.enabled }

  override val enabled: Boolean get() = logger.enabled

  override suspend fun enable(enable: Boolean) {
    logger.enabled = enable
    // The logger is switched before the settings change, so the two agree once this returns.
    settingsManager.settings.update { it.copy(statistics = it.statistics.copy(enabled = enable)) }
  }

  /**
   * Events are written as they are logged, so there is nothing to flush but the record of
   * what was written.
   */
  override suspend fun flushEventLogFile() {
    // Only logs the file size, which is 0 when the log doesn't exist yet.
    Logger.debug("Event log: ${File(eventLogPath).takeIf { it.exists() }?.length() ?: 0} bytes")
  }

  /**
   * Hands the logged events on: they move from the event log to the log of sent events.
   */
  override suspend fun forceSend() {
    // Nothing moves while statistics are off, so events stay in the event log.
    if (!enabled) return
    val events = File(eventLogPath)
    if (!events.exists()) return
    synchronized(logger) {
      // The events are appended before the event log is cleared, so if appending fails they stay
      // where they were.
      File(sentEventLogPath).apply { parentFile?.mkdirs() }.appendText(events.readText())
      // The file is truncated rather than deleted, leaving an empty event log in place.
      events.writeText("")
    }
  }

  /**
   * Records each Toolbox setting whose state differs between [settings] and [settings1] (all of
   * them when [dataInteropRequested]).
   */
  override fun addSettingsStates(settings: SelfSettings, settings1: SelfSettings, dataInteropRequested: Boolean) {
    for (field in FusEnums.ToolboxSettingsField.entries) {
      val state = settings.state(field)
      // Only changed settings are logged unless all were requested: if the two settings differ
      // only in whether a hotkey is set, just GLOBAL_HOTKEY is recorded.
      if (dataInteropRequested || state != settings1.state(field)) {
        logger.logVararg(Fus.States.Settings.toolbox) { this.field = field; this.state = FusEnums.State.of(state) }
      }
    }
  }

  private fun SelfSettings.state(field: FusEnums.ToolboxSettingsField) = when (field) {
    FusEnums.ToolboxSettingsField.AUTOUPDATE_TOOLBOX -> update.installAutomatically
    FusEnums.ToolboxSettingsField.AUTOUPDATE_ALL_TOOLS -> tools.updateAllAutomatically
    FusEnums.ToolboxSettingsField.GLOBAL_HOTKEY -> ui.hotkey.isNotEmpty()
    // True when more than one channel history entry is kept: 1 gives false and 2 gives true.
    FusEnums.ToolboxSettingsField.ROLLBACK -> channelHistory > 1
    FusEnums.ToolboxSettingsField.AUTORUN -> autostart
    FusEnums.ToolboxSettingsField.SHELL_SCRIPTS -> shellScripts.enabled
    FusEnums.ToolboxSettingsField.CUSTOM_LOCATION -> install_location != null
  }

  /**
   * Records each installed tool, then how many tools use each tool setting.
   */
  override fun addToolsStatuses(tools: List<ApplicationManagerModelLocalEntry>) {
    for (tool in tools) {
      // Tools without settings are reported with default channel settings.
      val settings = tool.getSettings() ?: ChannelSettings()
      val model = tool.getSettingsModel()
      logger.logVararg(
        Fus.States.Tools.installed,
        ToolsStatesLambda(
          tool.rootItem, settings, FusEnums.State.of(tool.hasCustomDirectory()).toString(),
          FusEnums.State.of(settings.customName != null).toString(), tool, tool.rootItem.quality.orDefault(), model,
        ),
      )
    }
    // Each field is logged with its count of tools and whether any tool uses it; a count of zero
    // gives state false with amount 0.
    mapOf(
      FusEnums.ToolSettingsField.CUSTOM_SETTINGS_DIRECTORIES to tools.count { it.hasCustomDirectory() },
      FusEnums.ToolSettingsField.RENAME_USAGES to tools.count { it.getCustomName() != null },
      FusEnums.ToolSettingsField.EAP_ENABLED to tools.count { it.getSettings()?.filter?.quality?.let(DefaultApplicationQuality::isBetterThan) == true },
    ).forEach { (field, amount) -> logger.logVararg(Fus.States.Tools.settings, ToolSettingsStateLambda(field, amount > 0, amount)) }
  }

  /** A tool's settings directory is custom when its data location is set; the default one is empty. */
  private fun ApplicationManagerModelLocalEntry.hasCustomDirectory() = !getSettingsModel().intellij?.dataLocation.isNullOrEmpty()

  override fun addProjectsStatuses(toolNamesSummary: ProjectsModel) {
    logger.logVararg(Fus.States.Projects.local, LocalProjectsStatusLambda(toolNamesSummary.localProjects, this))
    logger.logVararg(Fus.States.Projects.remote, RemoteProjectsStatusLambda(toolNamesSummary.remoteProjects))
  }

  /**
   * Records each signed-in account with the secret store that keeps its tokens.
   */
  override fun addUserStates(toolboxHelper: AccountManager) {
    // Takes the accounts of every provider from each provider's current account list.
    for (account in toolboxHelper.providers.flatMap { it.accounts.value }) {
      logger.logVararg(Fus.States.User.account) {
        // With no else branch, the compiler requires these cases to cover every account type.
        this.account = when (account) {
          is JetBrainsAccount -> FusEnums.Account.JBA
          is ToolboxEnterpriseAccount -> FusEnums.Account.TBE
          is SpaceAccount -> FusEnums.Account.Space
        }
        // Qualified because the event builder has its own keychain property, and this assignment
        // sets it.
        keychain = this@JetBrainsAnalyticsImpl.keychain.keychainBackend()
      }
    }
  }

  /**
   * Service state is not recorded.
   */
  override fun addServiceState(service: ServiceManager) {}

  override fun logPerformance(start: Boolean, log: Boolean) {
    // Nothing is sampled without a metrics object; start is passed as the cpuOnly flag.
    performanceMetrics?.updatePerformanceData(start)
  }
}
