/*
 * Keeps an installed tool's plugins in line with the enterprise server's settings: it downloads
 * and installs the plugins the server marks for automatic installation, and edits the IDE's
 * disabled_plugins.txt to match the server's disabled and not-disabled lists. For required
 * plugins, the public entry point filters the list, then calls installRequiredPlugin for each one.
 * That method builds the URL, downloads and unpacks the archive, picks its single folder, moves it
 * into the plugins path and records it. Channel settings are the shared state: they hold the
 * plugins installed so far and the disabled-plugin lists from the previous run. Both paths read
 * that state before writing new values, so the next call can work out what changed.
 */
package com.jetbrains.toolbox.enterprise

import com.jetbrains.tbe.config.machine.TbeMachineConfig
import com.jetbrains.toolbox.ActionProgress
import com.jetbrains.toolbox.ApplicationPackageExtractor
import com.jetbrains.toolbox.ChannelSettingsManager
import com.jetbrains.toolbox.DownloadResult
import com.jetbrains.toolbox.LocalFeedItem
import com.jetbrains.toolbox.ProgressManager
import com.jetbrains.toolbox.datamodel.EnterpriseInstalledPlugin
import com.jetbrains.toolbox.datamodel.PluginInfo
import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.manager.DownloadManager
import com.jetbrains.toolbox.util.FileUtil
import com.jetbrains.toolbox.div
import com.jetbrains.toolbox.configPath
import com.jetbrains.toolbox.isEmptyDirectory
import com.jetbrains.toolbox.resolvePluginsPath
import java.io.File
import java.util.UUID
import name.kropp.kotlinx.gettext.I18n
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import org.tinylog.kotlin.Logger

class EnterprisePluginManager(
    private val downloadManager: DownloadManager,
    private val channelSettingsManager: ChannelSettingsManager,
    private val progressManager: ProgressManager,
    private val enterpriseNotificationManager: EnterpriseNotificationManager,
    private val i18n: I18n
) {

    suspend fun updateRequiredEnterprisePlugins(
        options: EnterpriseSettingsResponse.Tool?,
        item: LocalFeedItem,
        progress: ActionProgress,
        config: TbeMachineConfig,
        isPluginForceUpdateEnabled: Boolean,
        enterpriseToken: suspend () -> String
    ) {
        val requiredPlugins = options?.enabledPlugins?.autoInstalledPlugins
        if (requiredPlugins.isNullOrEmpty()) return

        val settings = channelSettingsManager.loadChannelSettings(item)
        val installedPlugins = settings?.enterpriseInstalledPlugins
        val pluginsPath = item.resolvePluginsPath()

        // A required plugin is installed when channel settings have no record of it, when force
        // update is on, or when its recorded folder is missing or empty; with force off, a
        // recorded plugin whose folder exists and has content is skipped.
        val pluginsToInstall = requiredPlugins.filter { plugin ->
            val foundPluginInfo = installedPlugins?.firstOrNull { it.pluginId == plugin.pluginId } ?: return@filter true
            if (!isPluginForceUpdateEnabled) {
                val expectedFolder = pluginsPath / foundPluginInfo.unpackedPluginFolderName
                return@filter !(expectedFolder.exists() && !expectedFolder.isEmptyDirectory())
            }

            return@filter true
        }

        // The caller's progress counts one step per plugin to install; each install reports its
        // bytes through its own hidden progress instead.
        progress.reset(ActionProgress.ProgressType.NORMAL, pluginsToInstall.count().toLong(), trl("Installing required plugins"), false)
        pluginsToInstall.forEach {
            try {
                // The lambda's progress shadows the outer one, so the install sees only the hidden
                // progress, and use closes it even when the install throws.
                progressManager.createProgress(trl(item.feedItem.build.value), ActionProgress.ProgressType.HIDDEN).use { progress->
                    installRequiredPlugin(progress, config, item, enterpriseToken, it)
                }
                // installRequiredPlugin signals most failures by returning early, not by throwing,
                // so those plugins still advance the count; only an exception skips the advance
                // and is logged without stopping the loop.
                progress.advance(1)
            } catch (exception: Exception) {
                Logger.warn(exception, "Failed to process plugin $it for $item. ${exception.message}")
            }
        }
    }

    private suspend fun installRequiredPlugin(
        progress: ActionProgress,
        config: TbeMachineConfig,
        item: LocalFeedItem,
        enterpriseToken: suspend () -> String,
        plugin: EnterpriseSettingsResponse.PluginInstallData
    ) {
        // Settings are reloaded for every plugin because each successful install updates them.
        val settings = channelSettingsManager.loadChannelSettings(item)
        val enterpriseInstalledPlugins = settings?.enterpriseInstalledPlugins
        val foundPluginInfo = enterpriseInstalledPlugins?.firstOrNull { it.pluginId == plugin.pluginId }
        val pluginsPath = item.resolvePluginsPath()

        progress.update(trl("Installing required plugins"))
        val pluginUrl = getPluginDownloadUrl(config, plugin, item) ?: return
        val downloadedPluginFileUnpacked = downloadAndExtractPlugin(pluginUrl, plugin, progress, enterpriseToken) ?: return

        val pluginFolder = getPluginFolder(downloadedPluginFileUnpacked) ?: return
        val targetFolder = pluginsPath / pluginFolder.name
        try {
            // Removes both a leftover folder with the new name and the previously recorded folder,
            // so an older version unpacked under a different name does not stay beside the new
            // one.
            FileUtil.delete(targetFolder)
            if (foundPluginInfo != null) {
                FileUtil.delete(pluginsPath / foundPluginInfo.unpackedPluginFolderName)
            }
            FileUtil.mkdirs(targetFolder.parentFile)

            // File.renameTo returns false, for example across file systems, and copying is the
            // fallback then.
            val moved = pluginFolder.renameTo(targetFolder)
            if (!moved) {
                FileUtil.copy(pluginFolder, targetFolder)
            }
        } catch (t: Exception) {
            Logger.warn(t, "Failed to install Enterprise plugin from $pluginsPath to $targetFolder. ${t.message}")
            return
        }

        Logger.info("Toolbox Enterprise plugin installed in ${pluginsPath.absolutePath}")
        enterpriseNotificationManager.addInstalledPluginInfo(
            item,
            PluginInfo(plugin.pluginId, pluginFolder.name)
        )

        // Remember the installed plugin so it is not reinstalled while its folder exists
        channelSettingsManager.updateSettings(item.channel, RecordInstalledEnterprisePlugin(plugin, pluginFolder))
    }

    private suspend fun downloadAndExtractPlugin(
        pluginUrl: HttpUrl,
        plugin: EnterpriseSettingsResponse.PluginInstallData,
        progress: ActionProgress,
        enterpriseToken: suspend () -> String
    ): File? {
        // A random id names both the archive and its unpack folder, so repeated downloads never
        // reuse files in the shared download directory.
        val id = UUID.randomUUID()
        val downloadDir = downloadManager.downloadDirectory
        val tempPluginFile = downloadDir / "${id}.zip"
        val tempPluginFileUnpacked = downloadDir / "${id}-unpacked"

        // The token is fetched before any network call; if the supplier throws, the plugin is
        // skipped with a warning.
        val token = try {
            enterpriseToken()
        } catch (e: Exception) {
            Logger.warn(e, "Failed to get Toolbox Enterprise token to download a plugin ${plugin.pluginId}. ${e.message}")
            return null
        }

        Logger.debug("Downloading $plugin from $pluginUrl")

        val result = downloadManager.fileDownloader.getFile(pluginUrl.toString(), tempPluginFile, -1, progress, token)
        when (result) {
            is DownloadResult.Downloaded -> Logger.info("Toolbox Enterprise plugin ${plugin.pluginId} is downloaded")
            DownloadResult.Cancelled -> Logger.warn("Toolbox Enterprise plugin ${plugin.pluginId} download cancelled")
            is DownloadResult.Failed -> Logger.error("Toolbox Enterprise plugin ${plugin.pluginId} download failed: ${result.error}")
            is DownloadResult.NotConnected -> Logger.error("Toolbox Enterprise plugin ${plugin.pluginId} download failed, not connected: ${result.error}")
            DownloadResult.NotModified -> Logger.info("Toolbox Enterprise plugin ${plugin.pluginId} not modified")
            null -> Logger.error("Toolbox Enterprise plugin ${plugin.pluginId} download gave no result")
        }

        // Only a Downloaded result goes on to extraction; NotModified, Cancelled, Failed,
        // NotConnected and null all delete the partial archive and skip the plugin.
        if (result !is DownloadResult.Downloaded) {
            FileUtil.delete(tempPluginFile)
            return null
        }

        try {
            ApplicationPackageExtractor.extractZip(tempPluginFile, tempPluginFileUnpacked)
        } catch (e: Exception) {
            Logger.warn("Failed to unpack plugin $plugin to $tempPluginFileUnpacked")
            return null
        }

        return tempPluginFileUnpacked
    }

    private fun getPluginDownloadUrl(
        config: TbeMachineConfig,
        plugin: EnterpriseSettingsResponse.PluginInstallData,
        item: LocalFeedItem
    ): HttpUrl? {
        val baseUrl = config.tbeServerUrl.toHttpUrlOrNull()
        if (baseUrl == null) {
            Logger.warn("Failed to parse Toolbox Enterprise URL: ${config.tbeServerUrl}")
            return null
        }
        // plugin.url is resolved against the server URL, so it may be relative; HttpUrl.newBuilder
        // returns null when it cannot be resolved.
        val urlBuilder = baseUrl.newBuilder(plugin.url)
        if (urlBuilder == null) {
            Logger.warn("Failed to parse or resolve plugin installation URL: $plugin")
            return null
        }
        // An item without IntelliJ platform data gets no URL and is skipped without a log entry.
        val intelliJPlatform = item.feedItem.intelliJPlatform ?: return null
        val productCode = intelliJPlatform.productCode.value
        val build = item.feedItem.build

        return urlBuilder
            .addEnterpriseSettingsRequest()
            .addQueryParameter("product", productCode)
            .addQueryParameter("version", "$productCode-${build}")
            .addQueryParameter("appType", item.applicationType.value)
            .addQueryParameter("build", build.value)
            .build()
    }

    private fun getPluginFolder(downloadedPluginFileUnpacked: File): File? {
        // The archive must unpack to exactly one top-level directory, which becomes the plugin
        // folder; a null listing counts as empty, and no entries, several entries or a single
        // plain file all give null.
        val pluginFiles = downloadedPluginFileUnpacked.listFiles()?.toList() ?: emptyList()
        val singleFile = pluginFiles.singleOrNull()
        if (singleFile?.isDirectory == true) {
            return singleFile
        } else {
            Logger.warn("Unpacked plugin contains incorrect number of file: $pluginFiles")
            return null
        }
    }

    /**
     * Example: stored disabled {a,b}, server disabled {b,c}, stored not-disabled {}, server
     * not-disabled {d}, IDE file {a,b,d,e}. Removal candidates are {a} and {d}, both in the file,
     * so {a,d} are removed. {c} is newly disabled and not yet in the file, so it is added. The
     * file becomes {b,e,c}, keeping the user's own entry e.
     */
    suspend fun updateEnterpriseDisabledPluginsIfRequired(
        item: LocalFeedItem,
        options: EnterpriseSettingsResponse.Tool?
    ) {
        val enterpriseDisabledPlugins = options?.disabledPlugins
        if (enterpriseDisabledPlugins == null) {
            Logger.debug("No custom disabled plugins for ${item.feedItem.presentableFullNameAndVersionAndBuild}")
            return
        }

        val channelSettings = channelSettingsManager.loadChannelSettings(item)
        val enterpriseDisabledPluginIds = channelSettings?.enterpriseDisabledPluginIds?.toSet() ?: emptySet()
        val tbeDisabledPluginIds = enterpriseDisabledPlugins.disabledPluginIds.toSet()

        val enterpriseNotDisabledPluginIds = channelSettings?.enterpriseNotDisabledPluginIds?.toSet() ?: emptySet()
        val tbeEnabledPluginIds = enterpriseDisabledPlugins.notDisabledPluginIds

        // Without a config path the method returns before storing the server's lists, so the
        // stored state stays as it was.
        val configPath = item.configPath ?: return
        val currentIdeDisabledPluginsFile = configPath / "disabled_plugins.txt"
        val currentIdeDisabledPluginIds = getActualDisabledPluginIds(currentIdeDisabledPluginsFile)

        // The server's lists are stored before the file is compared or written. This run's
        // differences come from the values loaded above, while the next call compares against the
        // new ones.
        writeEnterpriseDisabledPluginsState(item, enterpriseDisabledPlugins)

        // Plugins no longer disabled by the server, or newly required to stay enabled, leave the file;
        // newly disabled plugins are added to it
        val pluginIdToRemoveFromDisabledPlugins = (enterpriseDisabledPluginIds - tbeDisabledPluginIds).toSet()
        val pluginIdToRemoveFromEnabledPlugins = (tbeEnabledPluginIds - enterpriseNotDisabledPluginIds).toSet()
        // Ids not present in the IDE file need no removal, so only those found there are kept.
        val pluginIdsToRemove = (pluginIdToRemoveFromDisabledPlugins + pluginIdToRemoveFromEnabledPlugins).filter {
            currentIdeDisabledPluginIds.contains(it)
        }.toSet()

        val pluginIdsToDisable = (tbeDisabledPluginIds - enterpriseDisabledPluginIds)
            .filter { !pluginIdsToRemove.contains(it) }
            .filter {
                !currentIdeDisabledPluginIds.contains(it)
            }

        // When nothing changes, the file is neither created nor rewritten.
        if (pluginIdsToDisable.isEmpty() && pluginIdsToRemove.isEmpty()) {
            return
        }

        // Removals are applied before additions, and an id is never in both sets because the
        // disable list excludes everything being removed.
        val finalDisabledPluginsIds = ((currentIdeDisabledPluginIds - pluginIdsToRemove) + pluginIdsToDisable).toSet()

        // A failing mkdirs is ignored, but writeText can still throw, and that exception reaches
        // the caller.
        kotlin.runCatching { currentIdeDisabledPluginsFile.parentFile.mkdirs() }
        currentIdeDisabledPluginsFile.writeText(finalDisabledPluginsIds.joinToString("\n"))

        // Notifications go out only for newly disabled plugins, not for the ones re-enabled.
        for (disabledPluginId in pluginIdsToDisable) {
            enterpriseNotificationManager.addDisabledPluginInfo(item, PluginInfo(disabledPluginId, null))
        }
    }

    /**
     * A missing or unreadable file counts as no disabled plugins; lines are trimmed and blank ones
     * dropped, so duplicates and stray spaces do not matter.
     */
    private fun getActualDisabledPluginIds(currentDisabledPluginsFile: File) =
        kotlin.runCatching {
            currentDisabledPluginsFile.readLines()
                .map { it.trim() }
                .filter { it.isNotBlank() }
                .toSet()
        }.getOrElse { emptySet() }

    suspend fun writeEnterpriseDisabledPluginsState(
        item: LocalFeedItem,
        disabledPluginOptions: EnterpriseSettingsResponse.DisabledPluginOptions
    ) {
        // The server's disabled-plugin options are stored in the channel's settings through the
        // same updateSettings call used for installed plugins.
        channelSettingsManager.updateSettings(item.channel, WriteEnterpriseDisabledPlugins(disabledPluginOptions))
    }
}
