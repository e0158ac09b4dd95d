/*
 * Finds tools installed on this Windows machine and publishes them through localTools, which
 * starts from the cached local list. A background coroutine rescans whenever the feed or settings
 * emit, but only while settings.internal.useNewInstallLocation is on. scan gathers candidate
 * directories from two sources: the subfolders of the user install path, then the Uninstall
 * entries in HKCU and HKLM in both registry views. Each candidate goes through
 * toolInstanceFromProductInfo, which reads product-info.json and matches it against the feed. A
 * failure on one entry is logged and skipped, so the rest of the scan continues.
 */
package com.jetbrains.toolbox.tools.provider

import com.jetbrains.toolbox.SettingsManager
import com.jetbrains.toolbox.StandardPaths
import com.jetbrains.toolbox.WellKnownPaths
import com.jetbrains.toolbox.datamodel.UpdateFilter
import com.jetbrains.toolbox.feed.ApplicationPackageType
import com.jetbrains.toolbox.feed.logic.currentToolPlatform
import com.jetbrains.toolbox.interop.Win32Registry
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
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import okio.FileSystem
import okio.Path
import okio.Path.Companion.toPath
import org.tinylog.kotlin.Logger

class WindowsLocalToolsProvider(
    private val feedProvider: FeedProvider,
    cacheManager: CacheManager<Cache>,
    private val win32Registry: Win32Registry,
    private val settingsManager: SettingsManager,
    private val fileSystem: FileSystem = FileSystem.SYSTEM,
    private val wellKnownPaths: WellKnownPaths = StandardPaths,
    coroutineScope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
) : LocalToolsProvider {
    /**
     * Seeded from the cache so collectors see the previously known tools before the first scan
     * finishes, or when scanning is disabled.
     */
    private val _localTools: MutableStateFlow<List<ToolInstance>> =
        MutableStateFlow(cacheManager.cache.value.local)
    override val localTools: StateFlow<List<ToolInstance>> = _localTools.asStateFlow()

    init {
        coroutineScope.launch {
            // The feed value itself is discarded, but a feed change still triggers a rescan
            // because findTool resolves products against feedProvider. While the flag is off, the
            // last published list is left unchanged.
            combine(feedProvider.feed, settingsManager.settings) { feed, settings -> feed to settings }.collectLatest { (_, settings) ->
                if (settings.internal.useNewInstallLocation) {
                    // Catching here keeps the collector alive for later emissions; on failure the
                    // previous list stays published.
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
     * Results are ordered with directory hits first, then registry hits in HKCU/HKLM and view
     * order. No deduplication is done, so an install found both as a folder and in the registry
     * appears twice.
     */
    fun scan(): List<ToolInstance> = buildList {
        // scan the directories inside the user install path

        try {
            // If listing the install path throws (for example, it is missing), the outer catch
            // logs it and the registry scan still runs.
            for (directory in fileSystem.list(wellKnownPaths.userInstallPath)) {
                try {
                    val metadata = fileSystem.metadataOrNull(directory)
                    // metadataOrNull yields null for a vanished path, and comparing with true
                    // treats that as not a directory.
                    if (metadata?.isDirectory == true) {
                        toolInstanceFromProductInfo(
                            directory,
                            directory / "product-info.json"
                        )?.let(::add)
                    }

                } catch (t: Throwable) {
                    Logger.debug("Failed to process $directory: ${t.message}")
                }
            }
        } catch (t: Throwable) {
            Logger.error("Failed to list ${wellKnownPaths.userInstallPath}: ${t.message}")
        }

        // scan installer entries
        // * HKEY_CURRENT_USER\SOFTWARE\Microsoft\Windows\CurrentVersion\Uninstall
        // * HKEY_LOCAL_MACHINE\SOFTWARE\Microsoft\Windows\CurrentVersion\Uninstall
        // both with and without the Wow6432Node view,
        // using InstallLocation or DisplayIcon to determine the install location
        
        try {
            for (hkey in listOf(
                Win32Registry.Hive.HKCU,
                Win32Registry.Hive.HKLM
            )) {
                // Each hive is queried twice, once with wow6432 set to true and once to false, so
                // entries from both registry views are scanned.
                for (wow6432 in listOf(true, 
                    false
                )) {
                    for (appName in win32Registry.listKeys(
                        hkey,
                        "SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Uninstall",
                        wow6432
                    )) {
                        try {
                            // An entry with no InstallLocation value is skipped outright. The
                            // DisplayIcon fallback below applies only when the value exists but is
                            // empty.
                            val installLocation = win32Registry.readValue(
                                hkey,
                                "SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Uninstall\\$appName",
                                "InstallLocation",
                                wow6432
                            ) ?: continue
                            val directory = if (installLocation.isNotEmpty()) {
                                // Surrounding quotes are stripped, so a stored
                                // "\"C:\\Tools\\App\"" becomes the path C:\Tools\App.
                                Path.run { installLocation.trim('"').toPath() }
                            } else {
                                val displayIcon = win32Registry.readValue(
                                    hkey,
                                    "SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Uninstall\\$appName",
                                    "DisplayIcon",
                                    wow6432
                                )

                                if (displayIcon.isNullOrEmpty()) {
                                    continue
                                }

                                // try to check if DisplayIcon points to a launcher inside the install location
                                val displayIconFile = displayIcon.toPath()
                                if (fileSystem.exists(displayIconFile)) {
                                    // Walks two levels up from the icon file. For example,
                                    // C:\Tools\App\bin\app64.exe gives C:\Tools\App. This is null
                                    // if the path is too short to have a grandparent.
                                    displayIconFile.parent?.parent // launcher -> bin -> root
                                } else {
                                    null
                                }
                            }

                            // Skips entries whose resolved directory is null or no longer exists
                            // on disk.
                            if (directory?.let { fileSystem.exists(it) } == true) {
                                toolInstanceFromProductInfo(
                                    directory,
                                    directory / "product-info.json"
                                )?.let(::add)
                            }
                        } catch (t: Throwable) {
                            Logger.debug("Failed to process $appName from $hkey registry (wow6432=${wow6432}): ${t.message}")
                        }
                    }
                }
            }
        } catch (t: Throwable) {
            Logger.error("Failed to list SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Uninstall: ${t.message}")
        }
    }


    /**
     * Returns null when product-info.json cannot be read or no feed tool matches it, so callers
     * simply add nothing.
     */
    private fun toolInstanceFromProductInfo(
        directory: Path,
        productInfoFilePath: Path
    ): ToolInstance? {
        val productInfo = readProductInfo(fileSystem, productInfoFilePath) ?: return null
        val tool = findTool(feedProvider, productInfo) ?: return null
        val productIcon = readProductIcon(fileSystem, productInfo, productInfoFilePath)

        // Only the build number comes from product-info; the other TBuild fields are fixed
        // placeholders. The channel is named after the install folder and points at that folder.
        return ToolInstance(
            ToolBuild(
                com.jetbrains.toolbox.model.Tool.of(tool),
                versionFromProductInfo(productInfo, tool, productIcon),
                TBuild(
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
                ),
            ),
            Channel(
                tool.applicationType,
                directory.name,
                UpdateFilter(),
                directory,
                false
            )
        )
    }
}
