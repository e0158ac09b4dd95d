/*
 * Declares the operations for managing tools, most of them addressed by an application type plus
 * channel id, alongside two observable state flows. Implementations are coroutine scopes, so
 * coroutines they launch can be tied to the manager's own lifetime. Every operation suspends
 * except declineLicenseAgreement. Apart from installApplication, all return Unit, so callers learn
 * outcomes by observing state.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.ApplicationIdAndChannel
import com.jetbrains.toolbox.datamodel.ChannelSettings
import com.jetbrains.toolbox.datamodel.OpenItem
import com.jetbrains.toolbox.datamodel.ToolOpenItem
import com.jetbrains.toolbox.datamodel.ToolSettingsModel
import com.jetbrains.toolbox.feed.ApplicationType
import com.jetbrains.toolbox.feed.LicenseAgreement
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.StateFlow

interface ApplicationManager : CoroutineScope {

    /**
     * A StateFlow always holds a value, so new collectors receive the latest model at once.
     */
    val state: StateFlow<ModelJson>
    val checkingForUpdates: StateFlow<CheckingForUpdatesStatus>
    suspend fun scheduleApplicationsListRefresh(reason: ModelUpdateReason)
    suspend fun openProject(projectPath: String, toolOpenItem: OpenItem, appData: Set<OpenItem>)
    suspend fun activateApplication(applicationType: ApplicationType, channelId: String, feedItem: ToolOpenItem.FeedItem?)
    /**
     * The only operation that returns a value. The installed item arrives wrapped in Result, so
     * callers must check it for failure.
     */
    suspend fun installApplication(applicationType: ApplicationType, build: BuildNumber): Result<LocalFeedItem>
    suspend fun uninstallApplication(applicationType: ApplicationType, channelId: String)
    suspend fun downgradeApplication(applicationType: ApplicationType, channelId: String)
    suspend fun rollbackApplication(applicationType: ApplicationType, channelId: String)
    suspend fun skipDefaultUpdateItem(applicationType: ApplicationType, channelId: String)
    suspend fun updateApplication(applicationType: ApplicationType, channelId: String)
    suspend fun updateLocalApplication(applicationType: ApplicationType, channelId: String)
    suspend fun updateAllInstalledApplications()
    suspend fun acceptLicenseAgreement(licenseAgreement: LicenseAgreement)
    /**
     * Not a suspend function, so it can be called from code that is not running in a coroutine.
     */
    fun declineLicenseAgreement(licenseAgreement: LicenseAgreement)
    suspend fun purgeOldVersions(scheduleAutomaticPurge: Boolean)
    suspend fun saveChannelSettings(applicationType: ApplicationType, channelId: String, channelSettings: ChannelSettings)
    suspend fun applySettingsModel(applicationType: ApplicationType, channelId: String, settingsModel: ToolSettingsModel)
    suspend fun openUserVmOptionsFile(applicationType: ApplicationType, channelId: String, osIntegrationManager: OSIntegrationManager)
    suspend fun reorderTools(applications: List<ApplicationIdAndChannel>, appId: String)
    suspend fun updateToolsInstallLocation(installLocation: String)
    suspend fun startApplication(applicationType: ApplicationType, channelId: String, arguments: List<String>)
    suspend fun resetToolSettings(applicationType: ApplicationType, channelId: String)

}
