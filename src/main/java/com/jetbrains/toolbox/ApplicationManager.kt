package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.ApplicationIdAndChannel
import com.jetbrains.toolbox.datamodel.ChannelSettings
import com.jetbrains.toolbox.datamodel.OpenItem
import com.jetbrains.toolbox.datamodel.ToolOpenItem
import com.jetbrains.toolbox.datamodel.ToolSettingsModel
import com.jetbrains.toolbox.feed.LicenseAgreement
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.StateFlow

/**
 * Extends CoroutineScope, so an implementation supplies the scope its own coroutines run in.
 */
interface ApplicationManager : CoroutineScope {

    /**
     * A StateFlow always holds a current value, so a new collector gets the latest model at once.
     */
    val state: StateFlow<ModelJson>
    val checkingForUpdates: StateFlow<CheckingForUpdatesStatus>
    suspend fun scheduleApplicationsListRefresh(reason: ModelUpdateReason)
    suspend fun openProject(projectPath: String, toolOpenItem: OpenItem, appData: Set<OpenItem>)
    suspend fun activateApplication(toolId: String, channelId: String, feedItem: ToolOpenItem.FeedItem?)
    /**
     * Install reports failure inside the returned Result rather than as the only outcome of the
     * call.
     */
    suspend fun installApplication(toolId: String, channelId: String): Result<LocalFeedItem>
    suspend fun uninstallApplication(toolId: String, channelId: String)
    suspend fun downgradeApplication(toolId: String, channelId: String)
    suspend fun rollbackApplication(toolId: String, channelId: String)
    suspend fun skipDefaultUpdateItem(toolId: String, channelId: String)
    suspend fun updateApplication(toolId: String, channelId: String)
    suspend fun updateLocalApplication(toolId: String, channelId: String)
    suspend fun updateAllInstalledApplications()
    suspend fun acceptLicenseAgreement(licenseAgreement: LicenseAgreement)
    /**
     * The one non-suspending action here, so it can be called outside a coroutine.
     */
    fun declineLicenseAgreement(licenseAgreement: LicenseAgreement)
    /**
     * The flag is passed through and decides whether automatic purging is scheduled.
     */
    suspend fun purgeOldVersions(scheduleAutomaticPurge: Boolean)
    suspend fun saveChannelSettings(toolId: String, channelId: String, channelSettings: ChannelSettings)
    suspend fun applySettingsModel(toolId: String, channelId: String, settingsModel: ToolSettingsModel)
    suspend fun openUserVmOptionsFile(toolId: String, channelId: String, osIntegrationManager: OSIntegrationManager)
    /**
     * Takes the full ordered list together with the id of the moved tool.
     */
    suspend fun reorderTools(applications: List<ApplicationIdAndChannel>, appId: String)
    suspend fun updateToolsInstallLocation(installLocation: String)
    suspend fun startApplication(toolId: String, channelId: String, arguments: List<String>)
    suspend fun resetToolSettings(toolId: String, channelId: String)

}
