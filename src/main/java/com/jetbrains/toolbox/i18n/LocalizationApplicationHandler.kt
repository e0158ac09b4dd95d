/*
 * Keeps a language pack plugin in an IntelliJ-platform application's plugins directory in step
 * with the UI language. Install and change events call applyLocalization, which first deletes any
 * plugin file named in the channel settings. If localizeTools is on and the feed item lists a
 * plugin for the locale, it then downloads the zip, extracts it, records the file name and moves
 * the file into place. A coroutine started at construction passes each settings value whose
 * language or localizeTools flag has changed to localizeLatestItems, cancelling any unfinished
 * earlier run.
 */
package com.jetbrains.toolbox.i18n

import com.jetbrains.toolbox.ActionProgress
import com.jetbrains.toolbox.ApplicationHandler
import com.jetbrains.toolbox.ApplicationPackageExtractor
import com.jetbrains.toolbox.ApplicationPendingActions
import com.jetbrains.toolbox.ChannelSettingsManager
import com.jetbrains.toolbox.DownloadResult
import com.jetbrains.toolbox.LocalApplications
import com.jetbrains.toolbox.LocalApplicationsHistoryHolder
import com.jetbrains.toolbox.LocalFeedItem
import com.jetbrains.toolbox.ProgressManager
import com.jetbrains.toolbox.SettingsManager
import com.jetbrains.toolbox.div
import com.jetbrains.toolbox.manager.DownloadManager
import com.jetbrains.toolbox.moveFile
import com.jetbrains.toolbox.resolvePluginsPath
import com.jetbrains.toolbox.util.FileUtil
import com.jetbrains.toolbox.util.filterChanged
import java.io.File
import java.nio.file.Files
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import name.kropp.kotlinx.gettext.I18n
import org.tinylog.kotlin.Logger

class LocalizationApplicationHandler(
    private val settingsManager: SettingsManager,
    private val channelSettingsManager: ChannelSettingsManager,
    private val localApplications: LocalApplications,
    private val historyHolder: LocalApplicationsHistoryHolder,
    internal val progressManager: ProgressManager,
    private val downloadManager: DownloadManager,
    internal val pendingActions: ApplicationPendingActions,
    private val i18n: I18n
): ApplicationHandler() {
    override val name: String
        get() = "Localization"

    /**
     * Yields one item per channel that has local items, chosen by that channel's history, and an
     * empty list when nothing is installed locally.
     */
    internal fun getLatestLocalItems() =
        localApplications.localItems.value
            .groupBy { it.channel }
            .map { (channel, items) -> historyHolder.getHistory(channel).getActiveItem(items) }

    init {
        // The cast throws ClassCastException if the settings manager is not also a CoroutineScope,
        // so construction fails in that case.
        val serviceScope = settingsManager as CoroutineScope
        serviceScope.launch {
            settingsManager.settings
                .filterChanged { old, new ->
                    old.ui.language != new.ui.language || old.tools.localizeTools != new.tools.localizeTools
                }
                .collectLatest { localizeLatestItems(it) }
        }
    }

    override suspend fun onApplicationInstalled(item: LocalFeedItem, progress: ActionProgress) {
        applyLocalization(item, progress)
    }

    override suspend fun onApplicationChanged(
        item: LocalFeedItem,
        previous: LocalFeedItem,
        progress: ActionProgress
    ) {
        applyLocalization(item, progress)
    }

    internal suspend fun applyLocalization(localItem: LocalFeedItem, progress: ActionProgress) {
        val locale = settingsManager.settings.value.ui.language.locale.toLanguageTag() ?: return
        // Items without IntelliJ platform data return here, before the removal step, so they are
        // left untouched.
        val platformData = localItem.feedItem.intelliJPlatform ?: return
        val pluginsPath = localItem.resolvePluginsPath()
        // Removal runs before the localizeTools and locale checks, so turning localization off, or
        // picking a language with no plugin, still deletes the old plugin.
        removeLocalizationPlugin(localItem, pluginsPath)

        if (!settingsManager.settings.value.tools.localizeTools) return
        val localizationPlugin = platformData.localizationPlugins[locale] ?: return
        progress.update(trl("Localizing…"))
        // Downloads in the context of a new download session; a null result means the download
        // failed, and the item is left with no plugin.
        val pluginZip = withContext(downloadManager.createSession()) {
            downloadPlugin(localizationPlugin.url, progress)
        } ?: return

        installLocalizationPlugin(localItem, pluginZip, pluginsPath)
    }

    private suspend fun installLocalizationPlugin(
        localItem: LocalFeedItem,
        pluginZip: File,
        pluginsPath: File
    ) {
        // The zip is deleted in the finally block on every path, including a failed extraction and
        // an archive too shallow to hold a third-level entry.
        val localizationPluginFile = try {
            val extractDir = Files.createTempDirectory("toolbox-l10n").toFile()
            ApplicationPackageExtractor.extractZip(pluginZip, extractDir)
            // The plugin file is the first entry three directory levels deep in the archive
            extractDir.listFiles()?.firstOrNull()?.listFiles()?.firstOrNull()?.listFiles()?.firstOrNull()
                ?: return
        } catch (t: Throwable) {
            Logger.error("Failed to extract localization from $pluginZip")
            return
        } finally {
            pluginZip.delete()
        }


        // The name is saved before the move. If no channel settings load, nothing records the
        // file, so a later removal cannot find it.
        channelSettingsManager.loadChannelSettings(localItem)?.let {
            it.localizationPluginFileName = localizationPluginFile.name
            channelSettingsManager.saveChannelSettings(localItem, it)
        }

        // A failed move is only logged, and the saved name stays in the channel settings.
        try {
            pluginsPath.mkdirs()
            moveFile(localizationPluginFile, pluginsPath/localizationPluginFile.name)
        } catch (t: Exception) {
            Logger.warn(t, "Failed to install localization plugin.")
        }
    }

    private suspend fun removeLocalizationPlugin(
        localItem: LocalFeedItem,
        pluginsPath: File
    ) {
        // Missing settings or no saved name means no earlier plugin was recorded. The delete
        // result is ignored, and the name is cleared either way.
        val settings = channelSettingsManager.loadChannelSettings(localItem) ?: return
        val localizationPluginFileName = settings.localizationPluginFileName ?: return
        Logger.info("Removing previous localization plugin $localizationPluginFileName")
        (pluginsPath/localizationPluginFileName).delete()

        settings.localizationPluginFileName = null
        channelSettingsManager.saveChannelSettings(localItem, settings)
    }

    internal suspend fun downloadPlugin(pluginUrl: String, progress: ActionProgress): File? {
        // A random UUID name keeps downloads sharing this directory from overwriting each other.
        val tempPluginFile = downloadManager.downloadDirectory/"${UUID.randomUUID()}.zip"
        Logger.info("Downloading localization plugin from $pluginUrl")
        val downloaded = downloadManager.fileDownloader.getFile(pluginUrl, tempPluginFile, -1, progress)
        // Any result other than Downloaded deletes the partial file and returns null, which stops
        // applyLocalization.
        if (downloaded !is DownloadResult.Downloaded) {
            FileUtil.delete(tempPluginFile)
            return null
        } else {
            return tempPluginFile
        }
    }
}
