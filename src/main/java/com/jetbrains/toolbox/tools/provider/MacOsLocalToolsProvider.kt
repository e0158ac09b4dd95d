/*
 * Finds applications installed under the system and user install paths and publishes them as a
 * list of tool instances. The list starts from the cached local tools and is replaced by a fresh
 * scan() whenever the feed or the settings emit, but only while
 * settings.internal.useNewInstallLocation is on. scan() walks each install path for .app bundles,
 * either directly inside it or one folder deeper. For each bundle, toolInstanceFromProductInfo
 * reads Contents/Resources/product-info.json and matches it to a tool from the feed provider.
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

class MacOsLocalToolsProvider(
    private val feedProvider: FeedProvider,
    cacheManager: CacheManager<Cache>,
    private val settingsManager: SettingsManager,
    private val fileSystem: FileSystem = FileSystem.SYSTEM,
    private val wellKnownPaths: WellKnownPaths = StandardPaths,
    coroutineScope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO),
) : LocalToolsProvider {

    /**
     * Seeded from the cache, so collectors see the last known list before the first scan finishes,
     * and keep it while the setting stays off.
     */
    private val _localTools: MutableStateFlow<List<ToolInstance>> =
        MutableStateFlow(cacheManager.cache.value.local)
    override val localTools: StateFlow<List<ToolInstance>> = _localTools.asStateFlow()

    init {
        with(coroutineScope) {
            launch {
                // combine only emits once both the feed and the settings have produced a value,
                // and then again on every change of either. The feed value itself is unused; it
                // only triggers a rescan.
                feedProvider.feed.combine(settingsManager.settings) { feed, settings ->
                    feed to settings
                }.collectLatest { (_, settings) ->
                    if (!settings.internal.useNewInstallLocation) return@collectLatest
                    // A failed scan is logged and the previous list stays published.
                    try {
                        _localTools.value = scan()
                    } catch (t: Throwable) {
                        Logger.error(t, "Failed to scan local applications")
                    }
                }
            }
        }
    }

    /**
     * Results keep discovery order: the system path first, then the user path. A path that
     * listOrNull cannot list adds nothing.
     */
    fun scan(): List<ToolInstance> = buildList {
        listOf(
            wellKnownPaths.systemInstallPath,
            wellKnownPaths.userInstallPath,
        ).forEach { topLevelDirectory ->
            fileSystem.listOrNull(topLevelDirectory)?.forEach { directory ->
                try {
                    // Entries whose metadata is missing or that are plain files are skipped.
                    if (fileSystem.metadataOrNull(directory)?.isDirectory != true) return@forEach
                    // A name such as "Foo.app" is treated as a bundle right here; any other
                    // directory is searched one level deeper below.
                    if (directory.name.endsWith(".app")) {
                        toolInstanceFromProductInfo(
                            directory,
                            directory.resolve("Contents")
                                .resolve("Resources")
                                .resolve("product-info.json")
                        )?.let {
                            // A bundle that yields null, because of unreadable product info or no
                            // matching tool, is silently left out.
                            add(it)
                        }
                    } else {
                        // Applications may also sit one level below the install path
                        fileSystem.list(directory).forEach {
                            // Each nested entry has its own try, so one broken bundle does not
                            // stop its siblings from being scanned.
                            try {
                                // Only nested directories ending in ".app" are considered; nothing
                                // is searched deeper than that.
                                if (fileSystem.metadataOrNull(it)?.isDirectory != true || !it.name.endsWith(".app")) return@forEach
                                toolInstanceFromProductInfo(
                                    it,
                                    it.resolve("Contents")
                                        .resolve("Resources")
                                        .resolve("product-info.json")
                                )?.let {
                                    add(it)
                                }
                            } catch (t: Throwable) {
                                Logger.debug("Failed to process $directory: ${t.message}")
                            }
                        }
                    }
                } catch (t: Throwable) {
                    // Also catches a failure to list a grouping directory, which drops only that
                    // directory.
                    Logger.debug("Failed to process $directory: ${t.message}")
                }
            }
        }
    }

    /**
     * directory is the .app bundle itself and productInfoPath is its product-info.json; returns
     * null if either lookup fails.
     */
    private fun toolInstanceFromProductInfo(directory: Path, productInfoPath: Path): ToolInstance? {
        val productInfo = readProductInfo(fileSystem, productInfoPath) ?: return null
        val tool = findTool(feedProvider, productInfo) ?: return null
        val iconUrl = readProductIcon(fileSystem, productInfo, productInfoPath)
        // The build is marked as a Dmg package for the current platform, with the build number
        // from product info. The channel is named after the bundle, e.g. "Foo.app" becomes "Foo",
        // points at the bundle folder and has auto-update off.
        return ToolInstance(
            build = ToolBuild(
                tool = com.jetbrains.toolbox.model.Tool.of(tool),
                version = versionFromProductInfo(productInfo, tool, iconUrl),
                build = TBuild(
                    productInfo.buildNumber,
                    null,
                    currentToolPlatform,
                    ApplicationPackageType.Dmg,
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
                applicationType = tool.applicationType,
                displayName = directory.name.removeSuffix(".app"),
                qualityFilter = UpdateFilter(),
                installationFolder = directory,
                autoUpdate = false
            )
        )
    }
}
