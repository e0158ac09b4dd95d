/*
 * Keeps installed IntelliJ-platform tools in line with the machine's enterprise configuration.
 * Install, change and refresh callbacks all go through configureItem: it enables enterprise when
 * the solid config, its path and an enterprise account all exist, does nothing when only the
 * account is missing, and otherwise disables it. Enabling runs enableEnterpriseInSession inside a
 * download session, which posts the tool's type and build to the server and hands the matching
 * settings to the plugin manager; predefined VM options are written afterwards. Disabling removes
 * those VM options and clears the channel's enterprise setting.
 */
package com.jetbrains.toolbox.enterprise

import com.jetbrains.tbe.config.machine.TbeMachineConfig
import com.jetbrains.toolbox.ActionProgress
import com.jetbrains.toolbox.ApplicationHandler
import com.jetbrains.toolbox.ApplicationPendingActions
import com.jetbrains.toolbox.ApplicationsRefresher
import com.jetbrains.toolbox.Build
import com.jetbrains.toolbox.ChannelSettingsManager
import com.jetbrains.toolbox.LocalApplications
import com.jetbrains.toolbox.LocalApplicationsHistoryHolder
import com.jetbrains.toolbox.LocalFeedItem
import com.jetbrains.toolbox.await
import com.jetbrains.toolbox.div
import com.jetbrains.toolbox.configPath
import com.jetbrains.toolbox.httpClient
import com.jetbrains.toolbox.accounts.AccountManager
import com.jetbrains.toolbox.accounts.enterprise
import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.manager.DownloadManager
import java.io.File
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.tinylog.kotlin.Logger

/**
 * enterprisePluginManager is public because the top-level enableEnterpriseInSession reaches it
 * through the handler; applicationRefresher is used only at construction.
 */
class EnterpriseApplicationHandler(
    private val downloadManager: DownloadManager,
    private val enterpriseConfigManager: EnterpriseConfigManager,
    private val accountManager: AccountManager,
    private val pendingActions: ApplicationPendingActions,
    private val channelSettingsManager: ChannelSettingsManager,
    private val locals: LocalApplications,
    private val history: LocalApplicationsHistoryHolder,
    val enterpriseVmOptionsManager: EnterpriseVmOptionsManager,
    val enterprisePluginManager: EnterprisePluginManager,
    applicationRefresher: ApplicationsRefresher,
) : ApplicationHandler() {

    override val name: String
        get() = "Enterprise Application Handler"

    /**
     * Unknown keys in server responses are skipped, so extra fields do not make decoding throw.
     */
    private val json = Json { ignoreUnknownKeys = true }

    init {
        // The refresh is launched in the config manager's scope, so construction does not wait for
        // it.
        enterpriseConfigManager.launch {
            applicationRefresher.refreshApplications(this@EnterpriseApplicationHandler)
        }
    }


    suspend fun updateEnterpriseForAllTools() {
        val config = enterpriseConfigManager.solidConfig.value ?: return
        val path = enterpriseConfigManager.configPath ?: return
        val enterpriseAccountProvider = accountManager.enterprise
        // Waits at most 30 000 ms for an active account; on timeout no tool is updated.
        val account = withTimeoutOrNull(30 * 1000) {
            awaitActiveAccount(enterpriseAccountProvider)
        } ?: return

        // Grouping by channel and taking the history's active item configures each channel once,
        // even when several builds share it.
        locals.localItems.value.groupBy { it.channel }
            .map { history.getHistory(it.key).getActiveItem(it.value) }
            .filter {
                // Same filter as configureItem: detected tools and tools without an IntelliJ
                // platform are left alone.
                it.feedItem.intelliJPlatform != null && !it.isDetected
            }
            .forEach { ide ->
                pendingActions.subscribe(
                    ide,
                    trl("Updating configuration"),
                    ActionProgress.ProgressType.HIDDEN
                )?.use { newProgress ->
                    enableEnterprise(ide, newProgress, config, path, false) {
                        // The lambda is called each time a token is needed, so the header is
                        // fetched lazily rather than once for every tool.
                        fetchAuthorizationHeader(enterpriseAccountProvider, account)
                    }
                }
            }
    }

    override suspend fun onApplicationInstalled(item: LocalFeedItem, progress: ActionProgress) {
        configureItem(item, progress)
    }

    override suspend fun onApplicationChanged(
        item: LocalFeedItem,
        previous: LocalFeedItem,
        progress: ActionProgress,
    ) {
        // Unlike install and refresh, a change never disables enterprise when the config is
        // missing, and it passes true for forcePluginUpdated to the plugin manager.
        if (enterpriseConfigManager.solidConfig.value != null) {
            configureItem(item, progress, true)
        }
    }

    override suspend fun onApplicationRefresh(item: LocalFeedItem, progress: ActionProgress?) {
        // A caller's progress is reused; otherwise a hidden progress is subscribed, and if
        // subscribe returns null the refresh is skipped.
        progress?.let {
            configureItem(item, progress)
            return
        }
        pendingActions.subscribe(item, trl("Updating configuration"), ActionProgress.ProgressType.HIDDEN)
            ?.use { newProgress ->
                configureItem(item, newProgress)
            }
    }

    override suspend fun reset(item: LocalFeedItem) {
        channelSettingsManager.updateSettings(item.channel) { it.enterprise = null }
        // Without a config path only the channel setting is cleared; File.delete on a missing file
        // returns false rather than throwing.
        val configPath = item.configPath ?: return
        configPath.div("disabled_plugins.txt").delete()
    }

    private suspend fun configureItem(
        item: LocalFeedItem,
        progress: ActionProgress,
        forcePluginUpdated: Boolean = false
    ) {
        if (item.isDetected) return
        if (item.feedItem.intelliJPlatform == null) return

        val config = enterpriseConfigManager.solidConfig.value
        val path = enterpriseConfigManager.configPath
        val enterpriseAccountProvider = accountManager.enterprise
        // Only the first current account is used and nothing is awaited, unlike
        // updateEnterpriseForAllTools.
        val account = enterpriseAccountProvider.accounts.value.firstOrNull()

        if (config != null && path != null) {
            // With a config but no account the method returns without disabling, so the existing
            // enterprise settings stay in place.
            if (account == null) return

            enableEnterprise(item, progress, config, path, forcePluginUpdated) {
                fetchAuthorizationHeader(enterpriseAccountProvider, account)
            }
        } else {
            disableEnterprise(item)
        }
    }

    private suspend fun enableEnterprise(
        item: LocalFeedItem,
        progress: ActionProgress,
        config: TbeMachineConfig,
        configPath: File,
        forcePluginUpdated: Boolean,
        enterpriseToken: suspend () -> String,
    ) {
        // getToolOptions takes its httpClient from coroutineContext, so it must run inside this
        // session context.
        withContext(downloadManager.createSession()) {
            enableEnterpriseInSession(
                enterpriseToken,
                item,
                this@EnterpriseApplicationHandler,
                config,
                progress,
                forcePluginUpdated
            )
        }
        // VM options are written after the session ends, even when no tool settings were found.
        enterpriseVmOptionsManager.setPredefinedVmOptions(item, configPath)
    }

    private suspend fun disableEnterprise(
        item: LocalFeedItem,
    ) {
        enterpriseVmOptionsManager.removePredefinedVmOptions(item)
        channelSettingsManager.updateSettings(item.channel) { it.enterprise = null }
    }

    suspend fun getToolOptions(
        config: TbeMachineConfig,
        token: String,
        item: LocalFeedItem,
    ): EnterpriseSettingsResponse.Tool? {
        // Any exception, from the network or from decoding, is logged and yields null.
        return try {
            val reqData = EnterpriseSettingsRequest(
                tools = listOf(
                    AppTypeAndBuild(item.applicationType, item.build)
                )
            )
            val request = Request.Builder()
                .post(
                    json.encodeToString(EnterpriseSettingsRequest.serializer(), reqData)
                        .toRequestBody("application/json".toMediaType())
                )
                .url("${config.tbeServerUrl}/api/tools/settings")
                .header("User-Agent", Build.userAgent)
                .header("Authorization", token)
                .build()

            // use closes the response on every path, including the error branch.
            coroutineContext.httpClient.newCall(request).await().use { response ->
                if (response.isSuccessful) {
                    // A missing body counts as an empty tool list, so the lookup below yields
                    // null.
                    val settingsResponse = response.body?.use {
                        json.decodeFromString(
                            EnterpriseSettingsResponse.serializer(),
                            it.charStream().use { it.readText() }
                        )
                    } ?: EnterpriseSettingsResponse(emptyList())

                    // Both fields must match: for an item with build 241.1, a returned entry of
                    // the same type but build 241.2 is ignored and null is returned.
                    settingsResponse.tools.firstOrNull {
                        it.appType == item.applicationType && it.build == item.build
                    }

                } else {
                    // On a non-success status the code and body text are logged at info level and
                    // null is returned.
                    val msg = response.body?.use { it.charStream().use { it.readText() } }
                    Logger.info("Retrieving enterprise options failed with code ${response.code} and message $msg")
                    null
                }
            }
        } catch (e: Exception) {
            Logger.warn("Failed to retrieve enterprise options. ${e.message}")
            null
        }
    }
}

/**
 * Asks the server for the tool's settings, then installs its required plugins and applies its
 * disabled plugins; runs inside a download session.
 */
internal suspend fun enableEnterpriseInSession(
    enterpriseToken: suspend () -> String,
    item: LocalFeedItem,
    handler: EnterpriseApplicationHandler,
    config: TbeMachineConfig,
    progress: ActionProgress,
    forcePluginUpdated: Boolean,
) {
    // The token is fetched once for the settings call; the lambda itself is passed on so the
    // plugin manager can fetch again. The options may be null, and both plugin calls still run
    // with it.
    val options = handler.getToolOptions(config, enterpriseToken(), item)
    handler.enterprisePluginManager.updateRequiredEnterprisePlugins(
        options, item, progress, config, forcePluginUpdated, enterpriseToken
    )
    handler.enterprisePluginManager.updateEnterpriseDisabledPluginsIfRequired(item, options)
}
