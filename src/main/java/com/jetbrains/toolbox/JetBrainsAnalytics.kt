/*
 * Declares the analytics contract. Implementations report whether sending is on, log feature-usage
 * events through a shared logger, gather state from settings, tools, projects, accounts and
 * services, and flush or force-send the event log file through suspending calls.
 */
package com.jetbrains.toolbox

import com.jetbrains.fus.reporting.lion3.FeatureUsageLogger
import com.jetbrains.toolbox.accounts.AccountManager
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelLocalEntry
import com.jetbrains.toolbox.datamodel.SelfSettings
import com.jetbrains.toolbox.datamodel.project.ProjectsModel
import com.jetbrains.toolbox.manager.ServiceManager

interface JetBrainsAnalytics {
    val logFilePath: String
    suspend fun flushEventLogFile()
    suspend fun forceSend()
    /**
     * dataInteropRequested defaults to false, so callers may omit it.
     */
    fun addSettingsStates(settings: SelfSettings, settings1: SelfSettings, dataInteropRequested: Boolean = false)
    fun addToolsStatuses(tools: List<ApplicationManagerModelLocalEntry>)
    fun addProjectsStatuses(toolNamesSummary: ProjectsModel)
    fun addUserStates(toolboxHelper: AccountManager)
    val enabled: Boolean
    suspend fun enable(enable: Boolean)
    val logger: FeatureUsageLogger
    fun logPerformance(start: Boolean, log: Boolean)
    fun addServiceState(service: ServiceManager)
}
