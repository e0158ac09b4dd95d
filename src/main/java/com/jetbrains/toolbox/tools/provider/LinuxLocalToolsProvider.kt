/*
 * Keeps an observable list of locally installed tools, seeded from the cache and replaced by a
 * directory scan each time the feed or settings emit while the new install location setting is on.
 * The scan treats each subdirectory of the user install path as one install. It reads that
 * directory's product-info.json, matches it to a feed tool and builds a ToolInstance tied to the
 * directory. A failure in one directory is logged and skipped, while a failed whole scan is logged
 * and keeps the previous list.
 */
package com.jetbrains.toolbox.tools.provider

import com.jetbrains.toolbox.SettingsManager
import com.jetbrains.toolbox.StandardPaths
import com.jetbrains.toolbox.WellKnownPaths
import com.jetbrains.toolbox.datamodel.UpdateFilter
import com.jetbrains.toolbox.feed.ApplicationPackageType
import com.jetbrains.toolbox.feed.logic.currentToolPlatform
import com.jetbrains.toolbox.manager.Cache
import com.jetbrains.toolbox.manager.CacheManager
import com.jetbrains.toolbox.manager.FeedProvider
import com.jetbrains.toolbox.manager.LocalToolsProvider
import com.jetbrains.toolbox.model.Channel
import com.jetbrains.toolbox.model.TBuild
import com.jetbrains.toolbox.model.ToolBuild
import com.jetbrains.toolbox.model.ToolInstance
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch
import okio.FileSystem
import okio.Path
import org.tinylog.kotlin.Logger

/**
 * Scans the user install path for installed tools whenever the feed or the settings change,
 * as long as the new install location is enabled.
 */
class LinuxLocalToolsProvider(
    private val feedProvider: FeedProvider,
    cacheManager: CacheManager<Cache>,
    private val settingsManager: SettingsManager,
    private val fileSystem: FileSystem = FileSystem.SYSTEM,
    private val wellKnownPaths: WellKnownPaths = StandardPaths,
    coroutineScope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO),
) : LocalToolsProvider {

    /**
     * Starts from the cached local list, so collectors see tools before the first scan finishes.
     */
    private val _localTools = MutableStateFlow(cacheManager.cache.value.local)
    override val localTools: StateFlow<List<ToolInstance>> = _localTools.asStateFlow()

    init {
        coroutineScope.launch {
            // The pair is emitted once both flows have a value and again when either changes; the
            // feed value itself is ignored and only triggers a rescan.
            feedProvider.feed.combine(settingsManager.settings) { feed, settings -> feed to settings }
                .collectLatest { (_, settings) ->
                    if (settings.internal.useNewInstallLocation) {
                        try {
                            // With the setting off, the existing list is kept rather than cleared.
                            _localTools.value = scan()
                        } catch (t: Throwable) {
                            // Catching here keeps the collector running, so later feed or settings
                            // changes still rescan.
                            Logger.error(t, "Failed to scan local applications")
                        }
                    }
                }
        }
    }

    /**
     * If the install path itself can't be listed, the exception reaches the caller; in the init
     * block that is the logged catch.
     */
    fun scan(): List<ToolInstance> = buildList {
        fileSystem.list(wellKnownPaths.userInstallPath).forEach { directory ->
            try {
                // A path that vanished after listing gives null metadata and is skipped, as are
                // plain files.
                if (fileSystem.metadataOrNull(directory)?.isDirectory == true) {
                    toolInstanceFromProductInfo(directory, directory / "product-info.json")?.let {
                        add(it)
                    }
                }
            } catch (t: Throwable) {
                // One bad directory is logged only at debug level and does not stop the others.
                Logger.debug("Failed to process $directory: ${t.message}")
            }
        }
    }

    /**
     * Returns null when the product info can't be read or no feed tool matches, so that directory
     * adds no entry.
     */
    private fun toolInstanceFromProductInfo(directory: Path, productInfoPath: Path) : ToolInstance? {
        val productInfo = readProductInfo(fileSystem, productInfoPath) ?: return null
        val tool = feedProvider.findTool(productInfo) ?: return null

        val iconUrl = readProductIcon(fileSystem, productInfo, productInfoPath)

        val currentApplicationBuild = versionFromProductInfo(productInfo, tool, iconUrl)

        // The channel gets the directory's name and its path, tying the instance to where it was
        // found.
        return ToolInstance(
            build = ToolBuild(
                tool = com.jetbrains.toolbox.model.Tool.of(tool),
                version = currentApplicationBuild,
                // The feed's entry for the installed build knows its command; without one the tool can't be launched.
                build = tool.toolVersions.flatMap { it.builds }.firstOrNull { it.number == productInfo.buildNumber }?.toTBuild(currentToolPlatform) ?: TBuild(
                    productInfo.buildNumber,
                    null,
                    currentToolPlatform,
                    ApplicationPackageType.Run,
                    0,
                    null,
                    "",
                    0L,
                    null,
                    emptyList(),
                    emptyList(),
                    emptyMap(),
                    false,
                    emptyMap()
                )
            ),
            channel = Channel(
                tool.applicationType,
                directory.name,
                UpdateFilter(),
                directory,
                false
            )
        )
    }
}
