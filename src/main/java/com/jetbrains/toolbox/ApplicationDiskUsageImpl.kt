/*
 * Tracks the disk space taken by old IDE builds, the download cache and leftover IDE directories,
 * and publishes it as one StateFlow of DiskUsage. recalculateSize sums the sizes of installed
 * builds other than each entry's current one, caching each directory's size and pruning cached
 * paths that no longer exist. updateIDELeftoverSizeBody and removeLeftoverIDEDirsInternal write
 * the leftover list into the same flow. A coroutine started at construction watches the flow,
 * debounced by 30 seconds, and logs statistics whenever the value differs from the last one
 * logged. Every write goes through MutableStateFlow.update, so each change is applied to the
 * latest value.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.ApplicationManagerModel
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelLocalEntry
import com.jetbrains.toolbox.datamodel.DiskUsage
import com.jetbrains.toolbox.datamodel.LeftoverIDEDirectoryInfo
import com.jetbrains.toolbox.datamodel.LeftoverIDEDirectoryInfo.Companion.Application
import com.jetbrains.toolbox.datamodel.LeftoverIDEDirectoryInfo.Companion.Application.Companion.toApplication
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.manager.DownloadManager
import com.jetbrains.toolbox.manager.StatisticsManager
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.update
import kotlin.coroutines.CoroutineContext
import org.tinylog.kotlin.Logger

class ApplicationDiskUsageImpl(
    private val downloadManager: DownloadManager,
    private val statisticsManager: StatisticsManager,
    private val settingsManager: SettingsManager,
    override val coroutineContext: CoroutineContext = SupervisorJob() + Dispatchers.IO
) : ApplicationDiskUsage {
    /**
     * Internal so the top-level helpers below can write it, while other code reads the read-only
     * diskUsage view.
     */
    internal val _diskUsage: MutableStateFlow<DiskUsage> = MutableStateFlow(DiskUsage())
    override val diskUsage: StateFlow<DiskUsage> = _diskUsage.asStateFlow()

    init {
        launch {
            // avoid duplicate statistics
            var previousDiskUsage = diskUsage.value
            // submit statistics at most one time per half minute
            diskUsage.debounce(30_000).collect {
                // Once the scope is cancelled, the remaining emissions are dropped without
                // logging.
                if (!isActive) return@collect

                if (it != previousDiskUsage) {
                    submitStatistics(it)
                    previousDiskUsage = it
                }
            }
        }
    }

    /**
     * Maps an install directory path to its size in bytes; computeIfAbsent measures a path only
     * once, and that figure is reused until deleteOutdatedKeys drops the path.
     */
    private val myPrecalculatedSize = ConcurrentHashMap<String, Long>()

    suspend fun recalculateSize(entries: List<ApplicationManagerModelLocalEntry>) {
        runInterruptible(Dispatchers.IO) {
            Logger.info("Calculating occupied disk space")
            // Detected entries are skipped; for the rest, the build in the entry's own localItem
            // directory is excluded, so only the other builds count. For example, builds at /a
            // (current), /b of 2 GB and /c of 1 GB add 3 GB.
            val totalSize = entries.filterNot {
                it.isDetected
            }.sumOf {
                val localEntryPath = it.localItem.installDir
                it.getInstalledItems().filterNot { entry ->
                    localEntryPath == entry.installDir
                }.sumOf { entry ->
                    myPrecalculatedSize.computeIfAbsent(entry.installDir) {
                        getDirectoryInfo(File(entry.installDir)).size
                    }
                }
            }
            // Runs after the sum, so paths of builds removed since the last run do not stay
            // cached.
            deleteOutdatedKeys()
            Logger.info("Disk space used by old builds ${humanFileSize(totalSize, 1)}")
            _diskUsage.update {
                it.copy(
                    oldBuildsBytes = totalSize,
                    downloadCacheBytes = getDirectoryInfo(downloadManager.downloadDirectory).size
                )
            }
        }
    }

    override suspend fun clearDownloadCache() {
        withContext(Dispatchers.IO) {
            // The cache size is set to 0 after cleanup without measuring the directory again.
            downloadManager.cleanupDownloadDirectory(true)
            _diskUsage.update {
                it.copy(
                    downloadCacheBytes = 0L
                )
            }
        }
    }

    private fun deleteOutdatedKeys() {
        // The keys are first collected into a list and then removed in a separate pass.
        val outdatedKeys = myPrecalculatedSize.keys.filter { !File(it).exists() }
        outdatedKeys.forEach { key ->
            myPrecalculatedSize.remove(key)
        }
    }

    suspend fun updateIDELeftoverSize(
        model: ApplicationManagerModel,
        osIntegrationManager: OSIntegrationManager
    ) {
        runInterruptible(Dispatchers.IO) {
            // Passes this instance so the helper can write _diskUsage.
            updateIDELeftoverSizeBody(model, this@ApplicationDiskUsageImpl, osIntegrationManager)
        }
    }

    override suspend fun removeLeftoverIDEDirs(oldConfigDirs: List<LeftoverIDEDirectoryInfo>) =
        withContext(Dispatchers.IO) {
            removeLeftoverIDEDirsInternal(oldConfigDirs, this@ApplicationDiskUsageImpl)
        }


    private fun submitStatistics(diskUsage: DiskUsage) {
        // Logs the total bytes of the leftovers whose size is known (null sizes are skipped), the
        // number of distinct application types and the number of distinct applications.
        val leftoverIdeDirectories = diskUsage.leftoverIDEDirectoryInfo
        statisticsManager.logger.log(
            Fus.States.Storage.leftoverIDEDirectories,
            leftoverIdeDirectories.mapNotNull { it.directoryInfo?.size }.sum(),
            leftoverIdeDirectories.map { it.application.applicationType }.toSet().size,
            leftoverIdeDirectories.map { it.application }.toSet().size
        )
    }
}

/**
 * Finds the config, system and log directories that IDEs of the feed left behind: those of a
 * version that no installed build of that IDE has.
 */
internal fun updateIDELeftoverSizeBody(
    model: ApplicationManagerModel,
    diskUsage: ApplicationDiskUsageImpl,
    osIntegrationManager: OSIntegrationManager
) {
    val installed = model.localEntries.flatMap { it.getInstalledItems() }.map { it.feedItem.toApplication() }.toSet()
    val leftovers = model.remoteEntries.flatMap { remote ->
        val patterns = remote.rootItem.intelliJPlatform?.directoryPatterns.orEmpty()
        // Each (version, dir) pair becomes an Application; it is dropped if any installed build
        // has the same type and version, whatever its name.
        osIntegrationManager.getOldPaths(patterns).mapNotNull { (version, dir) ->
            val application = Application(remote.applicationType, BuildNumber(version), remote.rootItem.name)
            if (installed.any { it.applicationType == application.applicationType && it.version == application.version }) null
            else LeftoverIDEDirectoryInfo(dir, getDirectoryInfo(dir), application)
        }
    }.distinctBy { it.directory }
    diskUsage._diskUsage.update { it.copy(leftoverIDEDirectoryInfo = leftovers) }
}

/**
 * Deletes the given leftover directories; returns those that could not be deleted.
 */
internal fun removeLeftoverIDEDirsInternal(
    dirs: List<LeftoverIDEDirectoryInfo>,
    diskUsage: ApplicationDiskUsageImpl
): List<LeftoverIDEDirectoryInfo> {
    // filterNot runs deleteRecursively on each directory and keeps the ones for which it returned
    // false.
    val failed = dirs.filterNot {
        Logger.info("Removing leftover IDE directory ${it.directory}")
        it.directory.deleteRecursively()
    }
    // Only directories that were actually deleted leave the state, so the ones that failed stay
    // listed and are also returned.
    val removed = (dirs - failed.toSet()).map { it.directory }.toSet()
    diskUsage._diskUsage.update { usage -> usage.copy(leftoverIDEDirectoryInfo = usage.leftoverIDEDirectoryInfo.filterNot { it.directory in removed }) }
    return failed
}
