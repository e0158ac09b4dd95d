package com.jetbrains.toolbox.manager

import com.jetbrains.fus.reporting.lion3.FeatureUsageLogger
import com.jetbrains.toolbox.accounts.AccountManager
import com.jetbrains.toolbox.datamodel.project.ProjectsModel
import kotlinx.coroutines.CoroutineScope

/**
 * Being a CoroutineScope lets implementations launch their upload and dump work in their own
 * scope.
 */
interface StatisticsManager : CoroutineScope {
    /**
     * Try to open the event log containing all the recorded events that may be uploaded to the servers
     */
    suspend fun openEventLog()


    /**
     * Force dump all data and upload it to analytics servers.
     */
    suspend fun forcedDumpJBAnalytics()

    /**
     * All usage logging is done via this Feature Usage Logger.
     */
    val logger: FeatureUsageLogger

    /**
     * Embeds the statuses of all given applications.
     */
    fun reportProjectStatuses(projectsModel: ProjectsModel)

    /**
     * Embeds some initialization data about the service (user settings, user status).
     */
    fun reportServiceState(serviceManager: ServiceManager)

    /**
     * Embeds the current user states (account statuses, if the user is logged into a specific cloud provider)
     */
    fun reportUserStates(accountManager: AccountManager)
}
