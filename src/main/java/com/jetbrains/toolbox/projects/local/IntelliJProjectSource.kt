package com.jetbrains.toolbox.projects.local

import com.jetbrains.toolbox.LocalFeedItem
import com.jetbrains.toolbox.OSIntegrationManager
import com.jetbrains.toolbox.ProjectCache
import com.jetbrains.toolbox.ProjectCacheItem
import com.jetbrains.toolbox.div
import com.jetbrains.toolbox.datamodel.ApplicationManagerModel
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelHolder
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelLocalEntry
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelRemoteEntry
import com.jetbrains.toolbox.datamodel.project.LocalProject
import com.jetbrains.toolbox.datamodel.project.ProjectSourceUpdateReason
import com.jetbrains.toolbox.feed.ApplicationType
import com.jetbrains.toolbox.feed.IntelliJConfiguration
import com.jetbrains.toolbox.feed.RemoteFeedItem
import com.jetbrains.toolbox.managers.CacheManagerImpl
import com.jetbrains.toolbox.projects.ProjectSource
import com.jetbrains.toolbox.projects.local.helper.IntellijConfigProvider
import com.jetbrains.toolbox.projects.local.helper.IntellijProjectDetector
import com.jetbrains.toolbox.projects.local.helper.LocalProjectsHelper
import com.jetbrains.toolbox.projects.local.helper.OpenItemManager
import java.io.File
import kotlin.coroutines.CoroutineContext
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import org.tinylog.kotlin.Logger

/**
 * Builds the list of recent IntelliJ-based projects from the tool model, parsing each
 * recent-projects file again only when it has changed since it was last cached.
 */
class IntelliJProjectSource(
    private val modelHolder: ApplicationManagerModelHolder,
    private val cache: ProjectCache,
    private val osIntegrationManager: OSIntegrationManager,
    cacheManager: CacheManagerImpl<List<LocalProject>>,
    private val intellijProjectDetector: IntellijProjectDetector,
    private val openItemManager: OpenItemManager,
    context: CoroutineContext = SupervisorJob() + Dispatchers.IO
) : ProjectSource<LocalProject>(cacheManager, 500.milliseconds, context) {

    /**
     * Config directories per application type. getProjects merges new results into these maps on
     * each call, and getConfigPaths reads them, so they must be filled before findItemsProjects
     * runs.
     */
    private val defaultConfigDirs = mutableMapOf<ApplicationType, MutableSet<String>>()
    private val guessedConfigPaths = mutableMapOf<ApplicationType, MutableSet<String>>()

    /**
     * Entries from the previous model. projectsUpdateReason compares against them to decide which
     * kind of change triggered an update.
     */
    private var localEntries: List<ApplicationManagerModelLocalEntry> = emptyList()
    private var remoteEntries: List<ApplicationManagerModelRemoteEntry> = emptyList()

    init {
        // collectLatest cancels an unfinished block when a newer model arrives. A null model is
        // skipped and emits no update request.
        launch {
            modelHolder.model.collectLatest {
                updateRequest.emit(projectsUpdateReason(it ?: return@collectLatest))
            }
        }
    }

    /**
     * Local changes are checked first, so a model where both lists differ reports
     * LOCAL_TOOLS_CHANGED. The snapshot is replaced only after the reason is computed. On the
     * first model, non-empty local entries are compared against the initial empty lists and report
     * LOCAL_TOOLS_CHANGED.
     */
    internal fun projectsUpdateReason(model: ApplicationManagerModel) = when {
        localEntries != model.localEntries -> ProjectSourceUpdateReason.LOCAL_TOOLS_CHANGED
        remoteEntries != model.remoteEntries -> ProjectSourceUpdateReason.REMOTE_TOOLS_CHANGED
        else -> ProjectSourceUpdateReason.UNKNOWN_REASON
    }.also {
        localEntries = model.localEntries
        remoteEntries = model.remoteEntries
    }

    override suspend fun getProjects(): List<LocalProject> {

        // Without a model there is nothing to scan, so no projects are reported.
        val model = modelHolder.model.value ?: return emptyList()
        val dataLocations = hashMapOf<ApplicationType, MutableList<String>>()
        val customNames = mutableMapOf<String, String>() // install dir to custom name

        // Entries that are still installing are dropped before their custom names or data
        // locations are recorded, so they contribute nothing.
        val localItems = model.localEntries
            .filterNot { it.isInstalling }
            .map { localEntry ->
                localEntry.getCustomName()?.let {
                    customNames[localEntry.localItem.installDir] = it
                }

                // Empty data locations are ignored. Several entries of the same application type
                // each add their own location to that type's list.
                localEntry.getSettingsModel().intellij?.dataLocation?.takeIf { it.isNotEmpty() }?.let {
                    val type = localEntry.rootItem.applicationType
                    dataLocations.computeIfAbsent(type) { mutableListOf() }.add(it)
                }

                localEntry.localItem
            }

        val remoteFeed = model.remoteEntries

        with(IntellijConfigProvider) {
            // This must happen before findItemsProjects, because getConfigPaths looks up these
            // maps by application type.
            defaultConfigDirs.mergeWith(getDefaultConfigDirs(localItems, remoteFeed))
            guessedConfigPaths.mergeWith(getGuessedConfigDirs(localItems, remoteFeed, osIntegrationManager))
        }

        // Remote items are scanned only for application types that have no local install.
        val remoteItems = getFilteredRemoteItems(localItems, remoteFeed)
        Logger.info("Detecting recent projects")
        // An error that escapes either call discards the local and remote results together. Errors
        // for a single item are caught inside findItemsProjects and do not reach here.
        val intellijProjects = try {
            // Custom names are passed only for local items, since they are keyed by install
            // directory.
            val localResult = findItemsProjects(localItems, dataLocations, customNames) { it.feedItem }
            val remoteResult = findItemsProjects(remoteItems, dataLocations, getRemoteFeedItem = { it })

            localResult + remoteResult
        } catch (t: Throwable) {
            Logger.error(t, "Failed to find projects")
            emptyList()
        }

        return with(LocalProjectsHelper) { intellijProjects.mergeProjects() }
    }

    // Returns the root items of remote entries whose application type is neither installed locally nor already listed
    private fun getFilteredRemoteItems(
        localItems: List<LocalFeedItem>,
        remoteFeed: List<ApplicationManagerModelRemoteEntry>
    ): List<RemoteFeedItem> {
        // Example: local types {A} and remote entries A, B, B give only the first B, because each
        // type is added to the set after it is checked.
        val appTypes = mutableSetOf<ApplicationType>()
        val remotes = mutableListOf<RemoteFeedItem>()

        localItems.asSequence().map { it.applicationType }.forEach {
            appTypes += it
        }

        remoteFeed.asSequence().forEach {
            val appType = it.applicationType
            if (!appTypes.contains(appType)) {
                remotes.add(it.rootItem)
            }

            appTypes += appType
        }

        return remotes
    }

    private fun <T> findItemsProjects(
        items: List<T>,
        dataLocations: Map<ApplicationType, List<String>>,
        customNames: Map<String, String> = emptyMap(),
        getRemoteFeedItem: (T) -> RemoteFeedItem
    ): List<LocalProject> {
        val result = mutableListOf<LocalProject>()

        items.forEach { item ->
            val remoteFeedItem = getRemoteFeedItem(item)
            // Items without IntelliJ platform data have no config to read and are skipped.
            val intelliJPlatformData = remoteFeedItem.intelliJPlatform ?: return@forEach

            // A failure stops the remaining configs of this item only. Later items are still
            // processed.
            try {
                intelliJPlatformData.config.forEach { config ->
                    val paths = getConfigPaths(remoteFeedItem, config, dataLocations)

                    // Remote items are not LocalFeedItem, so they get a null custom name.
                    val customName = (item as? LocalFeedItem)?.installDir?.let { customNames[it] }
                    // Candidate paths that do not exist on disk are dropped before any cache
                    // lookup.
                    val files = paths.map(::File).filter { it.exists() }

                    files.forEach { file ->
                        val path = file.absolutePath
                        // The file is parsed when it is not cached, or when the file is newer than
                        // the cached time. For example, cached at 100 and file at 200 means it is
                        // parsed again. Otherwise the cached projects are reused.
                        if (!cache.cached(path) || cache.lastModified(path) < file.lastModified()) {
                            val projects = intellijProjectDetector.detectProjectsFromFile(config, file)
                            cache.update(path, ProjectCacheItem(projects, file.lastModified()))
                        }
                        // copy produces new project objects with this item's open item appended to
                        // the existing open items.
                        val projects = cache.getProjects(path).map {
                            val openItem = openItemManager.getOpenItem(item, customName, it.lastModified)
                            it.copy(openItems = it.openItems + openItem)
                        }
                        result += projects
                    }
                }
            } catch (t: Throwable) {
                Logger.warn(t, "Error during processing $item")
            }
        }

        return result
    }

    private fun getConfigPaths(
        remoteFeedItem: RemoteFeedItem,
        config: IntelliJConfiguration,
        dataLocations: Map<ApplicationType, List<String>>
    ): List<String> {
        val appType = remoteFeedItem.applicationType
        // The guessed set is copied into a new list, so adding default and data-location paths
        // leaves the shared map unchanged.
        val paths = guessedConfigPaths[appType]?.toMutableList() ?: mutableListOf()

        // Each default config directory is turned into its options/recent-projects file path, and
        // only existing files are kept.
        defaultConfigDirs[appType]?.let { configs ->
            paths.addAll(
                configs
                    .map { File(it) / "options" / config.recentProjectsFilename }
                    .filter { it.exists() }
                    .map { it.absolutePath }
            )
        }

        dataLocations[appType]?.let { dataLocation ->
            paths.addAll(dataLocation.map { path ->
                if (path.isEmpty()) "" else (File(path) / "config" / "options" / config.recentProjectsFilename).absolutePath
            })
        }
        // Paths are ordered guessed first, then default, then data location. The same file can
        // appear more than once if several sources point to it.
        return paths
    }

}
