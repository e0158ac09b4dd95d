/*
 * Keeps one state flow holding the installed tools, the builds the feed offers for this platform
 * and the install folder, and runs installs, updates, uninstalls, channel changes and launches
 * against it. The model starts from the local scan and the cache, and the coroutines started in
 * init then merge every scan and every feed or cache change into it and write the idle tools back
 * to the cache. For each idle tool, an update is the highest newer build that passes its channel's
 * quality filter, with a patch sequence when the patches are small enough. Every install or update
 * goes through installInto: it takes the channel's lock, marks the entry Installing, runs
 * doInstall, then sets it Idle or rolls the entry back. Channels with autoUpdate start their
 * update as soon as the model shows one.
 */
package com.jetbrains.toolbox.managers

import com.jetbrains.toolbox.ActionProgress
import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.InstallOutcome
import com.jetbrains.toolbox.NewApplicationInstallerAction
import com.jetbrains.toolbox.OS
import com.jetbrains.toolbox.ProgressManager
import com.jetbrains.toolbox.SettingsManager
import com.jetbrains.toolbox.accounts.AccountManager
import com.jetbrains.toolbox.createTempDirectory
import com.jetbrains.toolbox.datamodel.UpdateFilter
import com.jetbrains.toolbox.errorResult
import com.jetbrains.toolbox.feed.ApplicationType
import com.jetbrains.toolbox.feed.FeedV2
import com.jetbrains.toolbox.findPatchSequence
import com.jetbrains.toolbox.getApplicationInstallPath
import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.manager.Cache
import com.jetbrains.toolbox.manager.CacheManager
import com.jetbrains.toolbox.manager.DownloadManager
import com.jetbrains.toolbox.manager.FeedProvider
import com.jetbrains.toolbox.manager.LocalToolsProvider
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.manager.tool.ToolUninstaller
import com.jetbrains.toolbox.manager.tool.UninstallResult
import com.jetbrains.toolbox.managers.launcher.ToolLauncher
import com.jetbrains.toolbox.managers.launcher.ToolParameters
import com.jetbrains.toolbox.model.Channel
import com.jetbrains.toolbox.model.PatchSequence
import com.jetbrains.toolbox.model.TBuild
import com.jetbrains.toolbox.model.Tool
import com.jetbrains.toolbox.feed.logic.currentToolPlatform
import com.jetbrains.toolbox.model.ToolBuild
import com.jetbrains.toolbox.model.ToolInstance
import com.jetbrains.toolbox.model.ToolModel
import com.jetbrains.toolbox.model.ToolStatus
import com.jetbrains.toolbox.model.ToolUpdate
import com.jetbrains.toolbox.model.ToolWithStatus
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import okio.FileSystem
import okio.Path
import org.tinylog.kotlin.Logger

/**
 * The coroutines started in init run in coroutineContext, and with the default SupervisorJob one
 * failing child does not cancel the others.
 */
class ToolManagerImpl(
    private val downloadManager: DownloadManager,
    private val accountManager: AccountManager,
    private val settingsManager: SettingsManager,
    private val progressManager: ProgressManager,
    private val toolUninstaller: ToolUninstaller,
    private val localToolsProvider: LocalToolsProvider,
    private val feedProvider: FeedProvider,
    private val cacheManager: CacheManager<Cache>,
    private val fileSystem: FileSystem = FileSystem.SYSTEM,
    private val toolLauncher: ToolLauncher,
    override val coroutineContext: CoroutineContext = SupervisorJob() + Dispatchers.IO
) : ToolManager {
    /**
     * Built from the current flow values, so the model holds the scanned and cached tools before
     * any collector runs. Every tool starts Idle with no update until the cache and feed collector
     * fills the updates in.
     */
    private val _model = MutableStateFlow(
        run {
            val localTools = localToolsProvider.localTools.value
            val cachedAvailableTools = cacheManager.cache.value.remote
            ToolModel(
                localTools.map { ToolWithStatus(toolInstance = it, status = ToolStatus.Idle, update = null) },
                cachedAvailableTools.toHashSet(),
                settingsManager.settings.value.getApplicationInstallPath()
            )
        }
    )

    /**
     * All writes go through _model.update, which may run its lambda more than once under
     * contention, so those lambdas only compute the new model.
     */
    override val model: StateFlow<ToolModel> = _model.asStateFlow()

    // The folders of the tools whose automatic update is running.
    private val autoUpdating = java.util.concurrent.ConcurrentHashMap.newKeySet<Path>()

    init {
        // The feed's builds for this platform are the available tools; the cache keeps them for the next start.
        launch {
            // A feed with no tools leaves the cached remote builds as they are.
            feedProvider.feed.collect { feed ->
                if (feed.tools.isNotEmpty()) cacheManager.cache.update { it.copy(remote = feed.toolBuilds()) }
            }
        }
        // Each scan of the local tools is merged by folder: a tool keeps its channel settings, a busy
        // one is left as it is, and one the scan doesn't list stays while it is busy or its folder is there.
        launch {
            localToolsProvider.localTools.collect { local ->
                _model.update { m ->
                    val scanned = local.map { instance ->
                        val old = m.tools.firstOrNull { it.channel.installationFolder == instance.channel.installationFolder }
                        // A busy entry, such as one being installed, is kept whole so a scan can't
                        // reset its status. Any other entry takes the scanned instance with the
                        // old channel settings and a null update, which withUpdates below fills in
                        // again.
                        if (old != null && old.status != ToolStatus.Idle) old
                        else ToolWithStatus(old?.let { instance.copy(channel = it.channel) } ?: instance, ToolStatus.Idle, null)
                    }
                    // For example, an Installing tool whose new folder isn't on disk yet stays,
                    // while an idle tool whose folder was deleted drops out.
                    val kept = m.tools.filter { t ->
                        local.none { it.channel.installationFolder == t.channel.installationFolder } &&
                            (t.status != ToolStatus.Idle || fileSystem.exists(t.channel.installationFolder))
                    }
                    // Updates come from the model's availableTools and the feed's current value.
                    m.copy(tools = withUpdates(scanned + kept, m.availableTools, feedProvider.feed.value))
                }
            }
        }
        // The cached available builds and the feed give the updates of the idle tools.
        launch {
            // combine emits whenever either the cache or the feed changes, and availableTools is
            // replaced by the cached remote set each time.
            combine(cacheManager.cache, feedProvider.feed) { cache, feed -> cache.remote.toHashSet() to feed }.collect { (available, feed) ->
                _model.update { m -> m.copy(tools = withUpdates(m.tools, available, feed), availableTools = available) }
            }
        }
        // The installed tools, with their channel settings, seed the next start from the cache.
        launch {
            // Only Idle tools are written, so a tool still installing is never cached as
            // installed.
            model.collect { m -> cacheManager.cache.update { c -> c.copy(local = m.tools.filter { it.status == ToolStatus.Idle }.map { it.toolInstance }) } }
        }
        // A channel that installs updates automatically takes its update as soon as one is known.
        launch {
            // Once update has started, installInto marks the tool Installing, so later emissions
            // skip it. The folder leaves autoUpdating in finally even on failure, so a later
            // emission can try again.
            model.collect { m ->
                m.tools.filter { it.status == ToolStatus.Idle && it.channel.autoUpdate }.forEach { tool ->
                    val update = tool.update ?: return@forEach
                    if (autoUpdating.add(tool.channel.installationFolder)) launch {
                        try {
                            update(tool.toolInstance, update.build)
                        } catch (e: Exception) {
                            Logger.error(e, "Automatic update of ${tool.channel.installationFolder} failed")
                        } finally {
                            autoUpdating.remove(tool.channel.installationFolder)
                        }
                    }
                }
            }
        }
    }

    /**
     * Busy tools keep whatever update they had.
     */
    private fun withUpdates(tools: List<ToolWithStatus>, available: Set<ToolBuild>, feed: FeedV2) =
        tools.map { if (it.status == ToolStatus.Idle) it.copy(update = findUpdate(it, available, feed)) else it }

    /**
     * mapNotNull drops every build for which toTBuild gives null for the current platform.
     */
    private fun FeedV2.toolBuilds(): List<ToolBuild> = tools.flatMap { tool ->
        tool.toolVersions.flatMap { version ->
            version.builds.mapNotNull { build -> build.toTBuild(currentToolPlatform)?.let { ToolBuild(Tool.of(tool), version.toTVersion(), it) } }
        }
    }

    private val lock = Mutex()

    /**
     * Returns null when there is no newer build. Otherwise the update carries the target build
     * and, when the feed has a fitting patch chain, a PatchSequence.
     */
    private fun findUpdate(
        tws: ToolWithStatus,
        availableTools: Set<ToolBuild>,
        feed: FeedV2
    ): ToolUpdate? {
        val update = getDefaultUpdate(availableTools, tws.toolInstance) ?: return null

        // The patches come from the feed tool with the same application type, chained from the
        // installed build id to the update's build id.
        val patchSequences = feed.tools.firstOrNull {
            tws.toolInstance.build.tool.applicationType == it.applicationType
        }?.patches
            ?.let { findPatchSequence(tws.toolInstance.build.build.id, update.build.id, it) }



        // Patches are only worth it when they are clearly smaller than the full download
        val patchSequence = if (patchSequences != null) {
            // Each patch lowers the threshold by a quarter of the full size. With a full download
            // of 1000 and 2 patches the threshold is 500: patches totalling 400 are used, while
            // 600 gives an empty list. With 4 or more patches the threshold is 0 or below, so the
            // list is always empty.
            val patchSize = patchSequences.sumOf { it.downloadSize }
            val suggestedDownloadSize = update.build.downloadSize * (1 - 0.25
                    * patchSequences.size.toDouble())
            if (patchSize < suggestedDownloadSize) patchSequences else emptyList()
        } else {
            null
        }
        // An empty list still yields a PatchSequence with no patches; only a null list gives the
        // update no PatchSequence.
        return ToolUpdate(
            update,
            patchSequence?.let { PatchSequence(tws.toolInstance, patches = it) }
        )
    }

    /**
     * When no entry has this channel, the return leaves replaceTool from inside the update lambda
     * and the model is not written.
     */
    private fun replaceTool(channelId: Channel, block: (old: ToolWithStatus) -> ToolWithStatus) {
        _model.update { model ->
            val index = model.tools.indexOfFirst { it.channel == channelId }

            if (index == -1) return

            val oldTool = model.tools[index]
            model.copy(
                tools = (model.tools.toMutableList()
                    .apply { set(index, block(oldTool)) }
                .toList())
            )
        }
    }

    /**
     * Removes every entry whose channel equals channelId.
     */
    private fun removeTool(channelId: Channel) {
        _model.update { model ->
            model.copy(
                tools = model.tools.filterNot { it.channel == channelId }
            )

        }
    }

    /**
     * Appends when no entry has the channel and replaces it otherwise. Returns the entry that was
     * there before, or null if none was.
     */
    private fun addOrReplaceTool(
        channelId: Channel,
        block: (old: ToolWithStatus?) -> ToolWithStatus
    ): ToolWithStatus? {

        var previous: ToolWithStatus? = null

        _model.update { model ->
            val index = model.tools.indexOfFirst { it.channel == channelId }
            // getOrNull(-1) gives null, so previous is null exactly when block(null) is appended.
            // Being assigned on every attempt, it matches the attempt that succeeded.
            previous = model.tools.getOrNull(index)
            model.copy(
                tools = if (index == -1) {
                    model.tools + block(null)
                } else {
                    model.tools.toMutableList()
                        .apply {
                            set(index, block(get(index)))
                        }
                        .toList()
                }
            )
        }
        return previous
    }

    /**
     * Downloads and unpacks into a temp dir first and only then removes the old install, so a
     * failed download leaves the existing tool in place. errorResult never returns, since its
     * result stands in for a value at the call sites below, so each failed step ends the install
     * with an exception.
     */
    private suspend fun doInstall(
        build: TBuild,
        folder: Path,
        progress: ActionProgress,
        toolInstance: ToolInstance?
    ) {
        val tmpDir = fileSystem.createTempDirectory(build.id.toString())
        val action = NewApplicationInstallerAction(
            build, tmpDir,
            progress,
            downloadManager,
            accountManager,
            fileSystem
        )
        val result = action.start()

        if (result.details == InstallOutcome.FAILED) {
            errorResult(result.errorString)
        }

        // A known instance is removed by the uninstaller; otherwise a leftover folder with no
        // known tool is deleted so the move target is free.
        if (toolInstance != null) {
            toolUninstaller.uninstall(toolInstance).let {
                if (it !is UninstallResult.Success) {
                    errorResult("Couldn't uninstall $build: $it")
                }
            }
        } else if (fileSystem.exists(folder)) {
            try {
                fileSystem.deleteRecursively(folder)
            } catch (t: Throwable) {
                Logger.error(t, "Couldn't delete $folder")
                errorResult("Couldn't delete $folder")
            }
        }
        try {
            // On macOS the .app bundle inside the temp dir is moved, so the target folder, which
            // ends in .app, becomes the bundle itself. If the listing has no .app entry, first
            // throws, and the catch turns that into the rename error.
            if (OS.isMac) {
                val appInTmpDir = fileSystem.listOrNull(tmpDir)
                    ?.first { it.name.endsWith(".app") }
                    ?: tmpDir // used as is when its contents can't be listed
                fileSystem.atomicMove(appInTmpDir, folder)
            } else {
                fileSystem.atomicMove(tmpDir, folder)
            }
        } catch (t: Throwable) {
            Logger.error(t)
            errorResult("Couldn't rename $tmpDir to $folder")
        }
    }

    /**
     * channel.lock allows only one install or update at a time per channel. Returns the new
     * instance, which is also the model entry once it succeeds.
     */
    private suspend fun installInto(
        channel: Channel,
        build: ToolBuild,
        progress: ActionProgress,
        toolInstance: ToolInstance?,
    ): ToolInstance {
        return channel.lock.withLock {
            val res = ToolInstance(build, channel)
            val previous =
                addOrReplaceTool(channel) {
                    ToolWithStatus(res, ToolStatus.Installing(build, progress), null)
                }
            try {
                doInstall(build.build, channel.installationFolder, progress, toolInstance)
                replaceTool(channel) { it.copy(status = ToolStatus.Idle) }
            } catch (e: Exception) {
                Logger.error(e)
                // On failure the earlier entry comes back, or the new entry is removed when there
                // was none, and the exception is rethrown to the caller.
                if (previous != null) {
                    replaceTool(channel) { previous }
                } else {
                    removeTool(channel)
                }
                throw e
            }
            res
        }
    }

    /**
     * For a tool named X and an install path P, the folder is P/X.app on macOS and P/X elsewhere.
     * New channels have a default UpdateFilter and autoUpdate off.
     */
    private fun allocateChannel(toolBuild: ToolBuild): Channel {
        val displayName = toolBuild.tool.name
        val installationFolder =
            model.value.installationFolder.resolve(if (OS.isMac) "$displayName.app" else displayName)

        return Channel(
            applicationType = toolBuild.tool.applicationType,
            displayName = displayName,
            qualityFilter = UpdateFilter(),
            installationFolder = installationFolder,
            autoUpdate = false
        )
    }

    /**
     * When a tool already occupies that folder, its channel (with its settings and lock) is reused
     * and the old instance is uninstalled during the install. use closes the progress whether the
     * install succeeds or fails.
     */
    suspend fun install(build: ToolBuild): ToolInstance {
        val channel = allocateChannel(build)
        val existing = model.value.tools
            .firstOrNull { it.channel.installationFolder == channel.installationFolder }?.toolInstance

        return progressManager.createProgress(
            trl("Installing…"),
            ActionProgress.ProgressType.NORMAL, true
        )
            .use {
                installInto(existing?.channel ?: channel, build, progress = it, toolInstance = existing)
            }
    }

    override suspend fun install(
        toolId: String,
        channelId: String,
        buildNumber: String
    ): ToolInstance {
        // A build matches only when application type, version name and build id are all equal.
        val tool = model.value.availableTools.firstOrNull {
            it.tool.applicationType == ApplicationType(toolId) && it.version.name == channelId && it.build.id == BuildNumber(buildNumber)
        } ?: errorResult("No available build $buildNumber of $toolId $channelId")

        // Only builds already listed in the model's available tools can be installed this way; an
        // unknown version or build number is an error and starts nothing.
        return install(tool)
    }

    suspend fun update(toolInstance: ToolInstance, build: ToolBuild): ToolInstance {

        return progressManager.createProgress(
            trl("Updating…"),
            ActionProgress.ProgressType.NORMAL, true
        ).use { progress ->
            val channel = toolInstance.channel
            installInto(channel, build, progress, toolInstance)
        }
    }

    override suspend fun update(
        toolPath: Path, channelId: String,
        buildNumber: String
    ): ToolInstance {
        // A path with no installed tool is an error, but a path with no matching available build
        // returns the installed instance without installing anything.
        val toolInstance = model.value.tools.map { it.toolInstance }
            .firstOrNull { it.channel.installationFolder == toolPath }
            ?: errorResult("No tool installed at $toolPath")

        val tool = model.value.availableTools.firstOrNull {
            it.tool.applicationType == toolInstance.channel.applicationType &&
                    it.version.name == channelId &&
                    it.build.id == BuildNumber(buildNumber)
        } ?: return toolInstance
        return update(toolInstance, tool)
    }

    /**
     * Keeps builds of the same application type that pass the channel's quality filter and have a
     * higher id than the installed one, then takes the highest. With two such newer builds, the
     * one with the higher id wins.
     */
    private fun getDefaultUpdate(head: Set<ToolBuild>, toolInstance: ToolInstance): ToolBuild? {
        return head.filter { build ->
            toolInstance.build.tool.applicationType == build.tool.applicationType
                    && toolInstance.channel.qualityFilter.test(build)
                    && build.build.id > toolInstance.build.build.id
        }.maxByOrNull { it.build.id }
    }

    /**
     * Only a Success result removes the entry; any other result leaves the model unchanged and
     * throws nothing.
     */
    override suspend fun uninstall(toolInstance: ToolInstance) {
        toolUninstaller.uninstall(toolInstance).let {
            if (it == UninstallResult.Success) {
                removeTool(toolInstance.channel)
            }
        }
    }

    override suspend fun canUninstall(toolInstance: ToolInstance): UninstallResult? {
        return toolUninstaller.canUninstall(toolInstance)
    }

    /**
     * The tool is found by installation folder. An unknown path is logged and the model is
     * returned unchanged.
     */
    override fun changeChannelSettings(channelPath: Path, block: (Channel) -> Channel) {
        _model.update { m ->
            val index = m.tools.indexOfFirst { it.channel.installationFolder == channelPath }
            if (index < 0) {
                Logger.error("Channel with path $channelPath not found")
                m
            } else {
                val old = m.tools[index]
                var new = old.copy(
                    toolInstance = old.toolInstance.copy(
                        channel = block(old.channel)
                    )
                )

                // The update is recomputed only when the quality filter changed; any other setting
                // change keeps the previous update.
                if (new.channel.qualityFilter != old.channel.qualityFilter) {
                    val update = findUpdate(new, m.availableTools, feedProvider.feed.value)
                    new = new.copy(
                        update = update
                    )
                }
                m.copy(tools = m.tools.toMutableList().apply { set(index, new) }.toList())
            }
        }
    }

    /**
     * Nothing is launched when no tool is installed at path.
     */
    override fun launchTool(path: Path) {
        model.value.tools.firstOrNull { it.toolInstance.channel.installationFolder == path }
            ?.toolInstance?.let {
                toolLauncher.launch(
                    ToolParameters(
                        it.build.build.command,
                        it.build.build.type,
                        it.channel.installationFolder,
                        it.build.build.arguments
                    )
                )
            }
    }

    companion object
}
