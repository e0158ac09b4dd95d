package com.jetbrains.toolbox

import com.jetbrains.fus.reporting.lion3.FeatureUsageLogger
import com.jetbrains.toolbox.accounts.AccountManager
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelLocalEntry
import com.jetbrains.toolbox.datamodel.SelfSettings
import com.jetbrains.toolbox.datamodel.project.ProjectsModel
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
    settingsManager.settings.update { it.copy(statistics = it.statistics.copy(enabled = enable)) }
  }

  /**
   * Events are written as they are logged, so there is nothing to flush but the record of
   * what was written.
   */
  override suspend fun flushEventLogFile() {
    Logger.debug("Event log: ${File(eventLogPath).takeIf { it.exists() }?.length() ?: 0} bytes")
  }

  /**
   * Hands the logged events on: they move from the event log to the log of sent events.
   */
  override suspend fun forceSend() {
    if (!enabled) return
    val events = File(eventLogPath)
    if (!events.exists()) return
    synchronized(logger) {
      File(sentEventLogPath).apply { parentFile?.mkdirs() }.appendText(events.readText())
      events.writeText("")
    }
  }

  override fun addSettingsStates(settings: SelfSettings, settings1: SelfSettings, dataInteropRequested: Boolean) {}

  override fun addToolsStatuses(tools: List<ApplicationManagerModelLocalEntry>) {}

  override fun addProjectsStatuses(toolNamesSummary: ProjectsModel) {}

  override fun addUserStates(toolboxHelper: AccountManager) {}

  override fun addServiceState(service: ServiceManager) {}

  override fun logPerformance(start: Boolean, log: Boolean) {
    performanceMetrics?.updatePerformanceData(start)
  }
}
