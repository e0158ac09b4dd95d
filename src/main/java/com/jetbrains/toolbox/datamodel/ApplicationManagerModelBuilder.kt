/*
 * Builds an ApplicationManagerModel from remote feed items, remote patches and local installing,
 * installed and detected items, through a fixed series of passes over two mutable lists of local
 * and remote entries. buildModel runs each pass in turn and checks for coroutine cancellation
 * between them. Local entries are created first, then given settings, history and settings
 * sections, and only then are remote items matched against them. Patches and open items are
 * attached after that, and both lists are sorted last. The order matters: setSettingsModel reads
 * isInstalling set by loadLocalSettingsAndHistory, and remote matching reads isDetected and builds
 * of entries already built.
 */
package com.jetbrains.toolbox.datamodel

import com.jetbrains.toolbox.ApplicationPackagePatchesGraph
import com.jetbrains.toolbox.ChannelSettingsManagerBase
import com.jetbrains.toolbox.LocalApplicationsHistoryHolder
import com.jetbrains.toolbox.LocalChannelProvider
import com.jetbrains.toolbox.LocalFeedItem
import com.jetbrains.toolbox.ReSharperInstaller
import com.jetbrains.toolbox.SettingsManager
import com.jetbrains.toolbox.datamodel.settings.SettingsModelSectionProvider
import com.jetbrains.toolbox.feed.RemoteFeedItem
import com.jetbrains.toolbox.feed.RemotePatchItem
import com.jetbrains.toolbox.feed.logic.compareRemoteFeedItemByNameAndVersion
import com.jetbrains.toolbox.feed.logic.qualityOrder
import com.jetbrains.toolbox.feed.logic.versionOrder

import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.runBlocking
import kotlinx.datetime.Clock
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toInstant

import org.tinylog.kotlin.Logger

/**
 * All collaborators are read-only references; the entry lists live only inside each buildModel
 * call, so nothing carries over between builds.
 */
class ApplicationManagerModelBuilder(
    private val appSettings: SettingsManager,
    private val channelSettingsManager: ChannelSettingsManagerBase,
    private val localApplicationsHistory: LocalApplicationsHistoryHolder,
    private val applications: LocalChannelProvider,
    private val sections: List<SettingsModelSectionProvider>
) {

    suspend fun buildModel(
        remoteFeed: List<RemoteFeedItem>,
        remotePatches: List<RemotePatchItem>,
        localInstallingItems: List<LocalFeedItem>,
        localInstalledFeed: List<LocalFeedItem>,
        localDetectedFeed: List<LocalFeedItem>,
        fullLocalDetectedFeed: List<LocalFeedItem>
    ): ApplicationManagerModel {
        // These lists are filled and mutated in place by every pass below and are handed unchanged
        // to the returned model.
        val myInstalledEntries = mutableListOf<ApplicationManagerModelLocalEntry>()
        val myRemoteEntries = mutableListOf<ApplicationManagerModelRemoteEntry>()

        // Installed items are scanned before detected ones, so existing installed entries get the
        // first chance to accept each detected item.
        this.scanInstalledApps(localInstalledFeed, myInstalledEntries)
        // ensureActive throws CancellationException if the calling coroutine was cancelled,
        // stopping the build between passes.
        currentCoroutineContext().ensureActive()
        this.scanInstalledApps(localDetectedFeed, myInstalledEntries)
        currentCoroutineContext().ensureActive()

        // Installing items are never offered to existing entries; each one always gets an entry of
        // its own.
        scanInstallingApps(localInstallingItems, myInstalledEntries)
        currentCoroutineContext().ensureActive()
        // Must run before setSettingsModel, because it sets isInstalling, which decides whether an
        // entry gets a settings model.
        loadLocalSettingsAndHistory(myInstalledEntries)
        currentCoroutineContext().ensureActive()
        setSettingsModel(myInstalledEntries)
        currentCoroutineContext().ensureActive()
        scanRemoteItems(remoteFeed, myInstalledEntries, myRemoteEntries)
        currentCoroutineContext().ensureActive()
        // Patch graphs are built from the installed feed only; detected items are not passed here.
        resolvePatches(localInstalledFeed, remotePatches, myInstalledEntries)
        currentCoroutineContext().ensureActive()
        // Uses the full detected feed, not the filtered localDetectedFeed used for building
        // entries.
        setOpenItems(fullLocalDetectedFeed, myInstalledEntries)
        currentCoroutineContext().ensureActive()
        finalizeLocals(myInstalledEntries)
        currentCoroutineContext().ensureActive()
        finalizeRemotes(myRemoteEntries)
        currentCoroutineContext().ensureActive()
        return ApplicationManagerModel(
            myInstalledEntries,
            myRemoteEntries
        )
    }

    private fun setOpenItems(
        localDetectedFeed: List<LocalFeedItem>,
        installedEntries: List<ApplicationManagerModelLocalEntry>
    ) {
        for (installed in installedEntries) {
            val openItems = mutableListOf<LocalFeedItem>()
            // The entry's own localItem is the fallback, so every entry ends with at least one
            // open item.
            openItems.addAll(ReSharperInstaller.getOpenFeedItems(localDetectedFeed, installed))
            if (openItems.isEmpty()) {
                openItems.add(installed.localItem)
            }
            installed.setOpenItems(openItems)
        }
    }

    private fun resolvePatches(
        localItems: List<LocalFeedItem>,
        patches: List<RemotePatchItem>,
        installedEntries: List<ApplicationManagerModelLocalEntry>
    ) {
        for (installed in installedEntries) {
            // Each entry receives its own graph, built from the same complete local and patch
            // lists rather than from items filtered for that entry.
            installed.setPatches(ApplicationPackagePatchesGraph(localItems, patches))
        }
    }

    private fun scanRemoteItems(
        remoteFeed: List<RemoteFeedItem>,
        installedEntries: List<ApplicationManagerModelLocalEntry>,
        remoteEntries: MutableList<ApplicationManagerModelRemoteEntry>
    ) {
        // Holds the keys already taken, so later items with the same key are skipped.
        val appToVersion = java.util.LinkedHashSet<Any>()
        // Sorting first fixes which item counts as the first one for each key.
        val sortedRemoteFeed = remoteFeed.sortedWith(compareRemoteFeedItemByNameAndVersion)
        for (item in sortedRemoteFeed) {
            val expirationDate = item.expires
            // A null expiry never skips the item; otherwise expiry is read in the system default
            // time zone and items already past it are dropped.
            if (expirationDate != null && expirationDate.toInstant(TimeZone.currentSystemDefault()) < Clock.System.now()) continue
            // only the first item per application type, quality and version is taken
            val filterKey = Pair(
                item.applicationType,
                Pair(item.qualityOrder(), item.versionOrder())
            )
            // For example, two items of the same application type whose quality and version orders
            // are both equal: only the one sorted first is kept.
            if (appToVersion.contains(filterKey)) {
                continue
            }
            appToVersion.add(filterKey)
            var accepted = false
            for (installed in installedEntries) {
                // The call sits left of the non-short-circuit or, so every entry is offered the
                // item even after another entry has accepted it.
                accepted = installed.includeRemoteItem(item) or accepted
            }
            for (remote in remoteEntries) {
                // Remote entries created earlier in this loop can absorb later items of the same
                // kind.
                accepted = remote.includeRemoteItem(item) or accepted
            }
            if (!accepted) {
                remoteEntries.add(ApplicationManagerModelRemoteEntry(item))
            }
        }
        // Remote entries are sorted before findReinstallItem searches them.
        for (remote in remoteEntries) {
            remote.sortItems()
        }
        for (installed in installedEntries) {
            val applicationType = installed.applicationType
            for (remote in remoteEntries) {
                if (remote.applicationType == applicationType) {
                    // Only detected local entries collect reinstall candidates, matched against
                    // the build of their root item.
                    if (installed.isDetected) {
                        val reinstallItem = remote.findReinstallItem(installed.rootItem.build)
                        if (reinstallItem != null) {
                            installed.addReinstallItem(reinstallItem)
                        }
                    }
                    // Every remote entry of the same application type marks this build, whether or
                    // not the local entry is detected.
                    remote.markInstalledBuild(installed.localItem.build)
                }
            }
        }
    }

    private fun setSettingsModel(installedEntries: List<ApplicationManagerModelLocalEntry>) {
        for (installed in installedEntries) {
            // Detected and installing entries keep no settings model at all.
            if (installed.isDetected || installed.isInstalling) continue
            val channel = installed.getChannel()
            val settingsModel = ToolSettingsModel()
            for (provider in sections) {
                try {
                    // All providers write into one shared ToolSettingsModel; a provider that
                    // throws is logged and skipped, so the others still contribute.
                    provider.generateModelSettingsSection(installed.localItem, settingsModel, installedEntries)
                } catch (t: Throwable) {
                    Logger.error("Unable to generate settings model $provider for $channel: ${t.message}")
                }
            }
            installed.setSettingsModel(settingsModel)
        }
    }

    private fun loadLocalSettingsAndHistory(installedEntries: List<ApplicationManagerModelLocalEntry>) {
        for (installed in installedEntries) {
            val channel = installed.getChannel()
            Logger.info("Detected channel $channel total installed items: ${installed.getInstalledItems().size}")
            installed.isInstalling = applications.isInstalling(channel)
            val settings = getChannelSettings(installed)
                ?: ChannelSettings(UpdateFilter(installed.applicationType))
            val history = localApplicationsHistory.getHistory(channel)
            // The same history both chooses the root feed item and is loaded afterwards.
            installed.setRootFeedItem(history)
            installed.loadSettings(settings)
            installed.loadHistory(history)
        }
    }

    private fun getChannelSettings(installed: ApplicationManagerModelLocalEntry): ChannelSettings? {
        val channel = installed.getChannel()
        // Detected entries never load channel settings and always get null.
        if (!installed.isDetected) {
            try {
                // This function is not suspending, so the suspending loader is run through
                // runBlocking; any throwable is logged and null is returned.
                return runBlocking {
                    channelSettingsManager.loadChannelSettings(channel)
                }
            } catch (t: Throwable) {
                Logger.error(t, "Failed to load setting for ${channel}. ${t.message}. Fallback to default")
            }
        }
        return null
    }

    private fun finalizeLocals(installedEntries: MutableList<ApplicationManagerModelLocalEntry>) {
        for (installed in installedEntries) {
            installed.sortItems()
        }
        // Items inside each entry are sorted first, then the entries themselves are ordered with
        // compareForFeed.
        installedEntries.sortWith(ApplicationManagerModelLocalEntry.compareForFeed)
    }

    private fun finalizeRemotes(remoteEntries: MutableList<ApplicationManagerModelRemoteEntry>) {
        for (remote in remoteEntries) {
            remote.sortItems()
        }
        remoteEntries.sortWith(ApplicationManagerModelRemoteEntry.compareForFeed)
    }

    private fun scanInstalledApps(
        localFeed: List<LocalFeedItem>,
        installedEntries: MutableList<ApplicationManagerModelLocalEntry>
    ) {
        for (localFeedItem in localFeed) {
            val appType = localFeedItem.applicationType
            var accepted = false
            var haveAppType = false
            var installedItem: ApplicationManagerModelLocalEntry
            val iterator = installedEntries.iterator()
            while (true) {
                if (!iterator.hasNext()) break
                installedItem = iterator.next()
                // Scanning does not stop at the first acceptance; every existing entry is offered
                // the item.
                if (installedItem.includeLocalItem(localFeedItem)) {
                    accepted = true
                }
                // Records whether a non-detected entry of the same application type already
                // exists.
                if (appType == installedItem.applicationType && !installedItem.isDetected) {
                    haveAppType = true
                }
            }
            if (!accepted) {
                // Settings are read from the current flow value each time a new entry is created.
                val settings = appSettings.settings.value
                val index = settings.getOrderingIndex(appType, localFeedItem.channelId)
                val entry = ApplicationManagerModelLocalEntry(localFeedItem)
                entry.setIndex(index)
                // Set only when the item is detected and a non-detected entry of its application
                // type exists; for example, an installed entry plus a detected copy of the same
                // type gives true.
                entry.setPromoteUninstall(haveAppType && localFeedItem.isDetected)
                installedEntries.add(entry)
            }
        }
    }

    private fun scanInstallingApps(
        installing: List<LocalFeedItem>,
        installedEntries: MutableList<ApplicationManagerModelLocalEntry>
    ) {
        for (installingItem in installing) {
            val entry = ApplicationManagerModelLocalEntry(installingItem)
            val settings = appSettings.settings.value
            val index = settings.getOrderingIndex(installingItem.applicationType, installingItem.channelId)
            entry.setIndex(index)
            installedEntries.add(entry)
        }
    }
}
