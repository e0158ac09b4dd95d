/*
 * Connects app statistics to one JetBrainsAnalytics instance. A coroutine started at construction
 * follows the settings flow and turns analytics on or off to match the statistics flag. The report
 * and log methods pass their arguments straight to the matching analytics call. The exposed logger
 * comes from that same analytics object.
 */
package com.jetbrains.toolbox

import com.jetbrains.fus.reporting.lion3.FeatureUsageLogger
import com.jetbrains.toolbox.accounts.AccountManager
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelLocalEntry
import com.jetbrains.toolbox.datamodel.SelfSettings
import com.jetbrains.toolbox.datamodel.project.ProjectsModel
import com.jetbrains.toolbox.manager.ServiceManager
import com.jetbrains.toolbox.manager.StatisticsManager
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * The default context pairs a SupervisorJob with the IO dispatcher, so the settings collector
 * launched in init runs off the constructing thread.
 */
class StatisticsManagerImpl(
    private val osIntegrationManager: OSIntegrationManager,
    settingsManager: SettingsManager,
    private val jetBrainsAnalytics: JetBrainsAnalytics,
    override val coroutineContext: CoroutineContext = SupervisorJob() + Dispatchers.IO
) : StatisticsManager {

    override val logger: FeatureUsageLogger

    init {
        // Keep analytics in sync with the statistics setting
        launch {
            // Runs once for each emitted settings value for as long as the flow stays active.
            settingsManager.settings.collect { settings ->
                val isEnabled = settings.statistics.enabled
                // Enable is called only when the flag differs, so repeated emissions with an
                // unchanged flag cause no call.
                if (jetBrainsAnalytics.enabled != isEnabled) {
                    jetBrainsAnalytics.enable(isEnabled)
                }
            }
        }
        // Launch returns at once, so the logger is assigned without waiting for the first settings
        // value.
        logger = jetBrainsAnalytics.logger
    }

    /**
     * Flushing first puts buffered events in the log file before the forced send.
     */
    override suspend fun forcedDumpJBAnalytics() {
        jetBrainsAnalytics.flushEventLogFile()
        jetBrainsAnalytics.forceSend()
    }

    override suspend fun openEventLog() {
        jetBrainsAnalytics.flushEventLogFile()
        // The path is read after the flush, so the opened file holds the pending events.
        val filePath = jetBrainsAnalytics.logFilePath
        osIntegrationManager.openEventLog(filePath)
    }

    fun logPerformance(cpuOnly: Boolean = false, onQuit: Boolean = false) {
        jetBrainsAnalytics.logPerformance(cpuOnly, onQuit)
    }

    fun reportToolStatuses(localEntries: List<ApplicationManagerModelLocalEntry>) {
        jetBrainsAnalytics.addToolsStatuses(localEntries)
    }

    override fun reportProjectStatuses(projectsModel: ProjectsModel) {
        jetBrainsAnalytics.addProjectsStatuses(projectsModel)
    }

    override fun reportServiceState(serviceManager: ServiceManager) {
        jetBrainsAnalytics.addServiceState(serviceManager)
    }

    override fun reportUserStates(accountManager: AccountManager) {
        jetBrainsAnalytics.addUserStates(accountManager)
    }

    fun onSettingsChange(newSettings: SelfSettings, oldSettings: SelfSettings) {
        jetBrainsAnalytics.addSettingsStates(newSettings, oldSettings)
    }

}
