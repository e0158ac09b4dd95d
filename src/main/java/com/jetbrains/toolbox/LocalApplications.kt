/*
 * Tracks the applications installed into managed channels and those detected elsewhere on disk,
 * and installs, uninstalls, cleans up and runs them. Two state flows hold the managed and the
 * detected items, both seeded from the cache, and a coroutine launched at construction passes each
 * new value of either flow to SaveLocalItems. updateLocalFeed rescans both feeds. allocNewChannel
 * reserves a fresh channel in the installing map before install writes into its directory.
 * awaitInitialDetection suspends until the first updateLocalFeed call has run.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.accounts.AccountManager
import com.jetbrains.toolbox.feed.ApplicationType
import com.jetbrains.toolbox.feed.RemoteFeedItem
import com.jetbrains.toolbox.manager.DownloadManager
import com.jetbrains.toolbox.manager.tool.ToolUninstaller
import com.jetbrains.toolbox.managers.CacheManagerImpl
import java.io.File
import kotlin.coroutines.CoroutineContext
import kotlin.io.deleteRecursively
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.merge
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import name.kropp.kotlinx.gettext.I18n
import org.tinylog.kotlin.Logger

class LocalApplications(
    private val localFeed: LocalApplicationsFeed,
    private val detectedFeed: DetectedApplicationsFeed,
    private val downloadManager: DownloadManager,
    private val appSettings: ChannelSettingsManager,
    private val accountManager: AccountManager,
    private val toolUninstaller: ToolUninstaller,
    cacheManager: CacheManagerImpl<List<LocalFeedItem>>,
    private val i18n: I18n,
    override val coroutineContext: CoroutineContext = SupervisorJob() + Dispatchers.IO,
) : LocalChannelProvider, LocalFeedItemsProvider, CoroutineScope {

    internal val localItemsCache = cacheManager.cache
    private val myLocalChannels = mutableMapOf<File, LocalChannel>()

    /**
     * Items from the cache are split on the detected flag, so the managed and detected flows show
     * the last known state before any scan has run.
     */
    internal val myLocalItems = MutableStateFlow(localItemsCache.value.filter { !it.detected })

    override val localItems = myLocalItems.asStateFlow()

    internal val myDetectedItems = MutableStateFlow(localItemsCache.value.filter { it.detected })

    val detectedItems = myDetectedItems.asStateFlow()

    internal val myInstallingItems = MutableStateFlow<Map<LocalChannel, RemoteFeedItem>>(mapOf())

    override val installingItems: StateFlow<Map<LocalChannel, RemoteFeedItem>> = myInstallingItems.asStateFlow()

    /**
     * The semaphore has one permit and starts with it already taken, so withPermit in
     * awaitInitialDetection suspends until updateLocalFeed releases it.
     */
    private val myFirstDetectionLock = Semaphore(1, 1)

    init {
        // React to every change of local or detected items
        launch {
            // collectLatest cancels a SaveLocalItems call that is still running when either flow
            // emits a newer value, so a quick run of updates ends with the latest one.
            merge(myLocalItems, myDetectedItems).collectLatest(SaveLocalItems(this@LocalApplications)::invoke)
        }
    }

    suspend fun install(
        installItem: InstallItem,
        channel: LocalChannel,
        progress: ActionProgress,
        activationHandlers: List<ApplicationHandler>,
    ): Pair<LocalFeedItem, PatchOutcome?> {
        val item = installItem.remoteItem
        // The install directory is derived from the channel id and the remote item, and it is
        // created if it is missing before the installer action starts.
        val dir = localFeed.getInstallDir(channel.channelId, item)
        if (!dir.exists()) {
            Logger.info("Creating $dir")
            dir.mkdirs()
        }
        val feed = LocalFeedItem.getFeedItemFile(dir)
        val action = ApplicationInstallerAction(
            item, installItem.patches, dir, feed, progress, downloadManager, accountManager, i18n, activationHandlers
        )
        val installOutcome = action.start()
        // A failed install throws here, so refreshItem runs only after a successful one.
        if (installOutcome.details == InstallOutcome.FAILED) {
            if (installOutcome.errorCause == null) {
                errorResult(installOutcome.errorString)
            } else {
                errorResult(installOutcome.errorString, installOutcome.errorCause)
            }
        }

        // A scan failure after a successful install is rethrown through errorResult, with the
        // cause kept and the message prefixed.
        val res = try {
            localFeed.refreshItem(channel, dir, item)
        } catch (t: Throwable) {
            errorResult("Failed to scan installed apps. ${t.message}", t)
        }
        return res to installOutcome.patchDetails
    }

    suspend fun uninstall(item: LocalFeedItem, progress: ActionProgress) {
        Logger.info("Uninstalling $item")
        ApplicationUninstallAction(item, progress).start()
    }

    suspend fun removeBuild(item: LocalFeedItem, progress: ActionProgress, beforeRemove: suspend () -> Unit = {}) {
        Logger.info("Removing build $item")
        ApplicationRemoveBuildAction(item, beforeRemove, progress).start()
    }

    suspend fun cleanUp(
        items: List<LocalFeedItem>,
        progress: ActionProgress,
        latestDirs: List<File>,
        beforeRemove: suspend (LocalFeedItem) -> Unit
    ) {
        ApplicationCleanUpAction(items, latestDirs, beforeRemove, progress, i18n).start()
    }

    fun run(item: LocalFeedItem) = ApplicationRunAction(item, appSettings)

    override fun getChannel(channelDirectory: File, applicationType: ApplicationType, channelId: String, isDetected: Boolean): LocalChannel {
        // Channels are cached by directory, so a later call for the same directory returns the
        // first channel created for it, even if it passes a different type, id or detected flag.
        return myLocalChannels.computeIfAbsent(channelDirectory) {
            LocalChannel(isDetected, channelDirectory, applicationType, channelId, false)
        }
    }

    fun updateLocalFeed() {
        Logger.debug("Started fetching applications feeds: local")
        try {
            // If the scan throws, the previous list stays in place and the error is only logged.
            myLocalItems.value = localFeed.fetchLocalItems(this).sortedWith(LocalFeedItem.compareByVersion)
        } catch (t: Throwable) {
            Logger.error(t, "Failed to scan local applications. ")
        }

        // The permit is freed after the first local scan, whether that scan succeeded or not. A
        // concurrent release can find it already freed, and that IllegalStateException is ignored.
        if (myFirstDetectionLock.availablePermits == 0) {
            try {
                myFirstDetectionLock.release()
            } catch (e: IllegalStateException) {
                // already released
            }
        }

        try {
            myDetectedItems.value =
                detectedFeed.detectedItems(this).filterNot {
                    // Detected items are dropped when they already have their own feed file, or on
                    // macOS when a .feed entry sits in the parent of their application directory.
                    it.getFeedItemFile().exists() || (OS.isMac && (it.applicationDir.parentFile / ".feed").exists())
                }.sortedWith(LocalFeedItem.compareByVersion)
        } catch (t: Throwable) {
            Logger.error(t, "Failed to detect non-local applications. ")
        }
    }

    fun allocNewChannel(item: InstallItem, progress: ActionProgress): LocalChannel {
        val applicationType = item.remoteItem.applicationType

        val channels = localItems.value.filter { it.feedItem.applicationType == applicationType }.map { it.channelId }
            .toSet()
        // The range is inclusive, so ids ch-0 through ch-64 are tried (65 in all). For example, if
        // ch-0 and ch-1 are installed for this type and ch-2 is being installed, ch-3 is chosen.
        for (i in 0..64) {
            val channelId = "ch-$i"
            if (!channels.contains(channelId)) {
                // skip channels already taken by running installs
                val inUse = myInstallingItems.value.keys.any {
                    it.applicationType == item.remoteItem.applicationType && it.channelId == channelId
                }
                if (!inUse) {

                    val channelDirectory = localFeed.getChannelDir(applicationType, channelId)
                    channelDirectory.mkdirs()

                    val channel = LocalChannel(
                        false,
                        channelDirectory,
                        applicationType,
                        channelId,
                        true
                    )
                    // The channel is registered as installing before this method returns, so a
                    // concurrent allocation for the same type skips this id.
                    myInstallingItems.update { it + (channel to item.remoteItem) }

                    launch {
                        // RemoveInstallingChannel receives the progress and this channel, and it
                        // runs in its own coroutine so this method returns without waiting for it.
                        RemoveInstallingChannel(progress, this@LocalApplications, channel).invoke(this)
                    }

                    // This runs after mkdirs, so a directory holding leftover entries is deleted
                    // together with its contents, while an empty one is kept.
                    cleanupOldChannel(channel)
                    return channel
                }
            }
        }

        Logger.error("Failed to alloc channel for ${item.toDebugString()}. Channels $channels")
        throw Exception("Failed to allocate free channel")
    }

    suspend fun awaitInitialDetection() {
        myFirstDetectionLock.withPermit { }
    }

    override fun isInstalling(channel: LocalChannel): Boolean {
        // Channels are matched by directory alone, not by id or application type.
        return myInstallingItems.value.keys.any { it.channelDirectory == channel.channelDirectory }
    }

    fun cleanupOldChannel(channel: LocalChannel) {
        val channelDir = channel.channelDirectory
        if (channelDir.exists() && channelDir.isDirectory) {
            // list() returns null when the path cannot be read as a directory. That case, and an
            // empty directory, are both left untouched.
            val ss = channelDir.list()
            if (ss != null && ss.isNotEmpty()) {
                channelDir.deleteRecursively()
            }
        }
    }
}
