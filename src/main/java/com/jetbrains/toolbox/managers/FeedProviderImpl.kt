/*
 * Turns each remote application feed into a FeedV2 grouped by tool and publishes the latest result
 * as a state flow. FeedProviderImpl starts collecting in its own scope as soon as it is
 * constructed. Each emitted RemoteFeed goes through toFeedV2, which groups items by application
 * type and then by version. toBuild then wraps each item as a build with a single distribution.
 * Patches are attached to tools by matching application type, and services are copied over as a
 * set.
 */
package com.jetbrains.toolbox.managers

import com.jetbrains.toolbox.ApplicationManager
import com.jetbrains.toolbox.RemoteApplicationsAccess
import com.jetbrains.toolbox.RemoteFeed
import com.jetbrains.toolbox.feed.ApplicationQuality
import com.jetbrains.toolbox.feed.Build
import com.jetbrains.toolbox.feed.Distribution
import com.jetbrains.toolbox.feed.Patch
import com.jetbrains.toolbox.feed.RemoteFeedItem
import com.jetbrains.toolbox.feed.Tool
import com.jetbrains.toolbox.feed.ToolPlatform
import com.jetbrains.toolbox.feed.ToolVersion
import com.jetbrains.toolbox.feed.logic.currentToolPlatform
import com.jetbrains.toolbox.feed.logic.orMax
import com.jetbrains.toolbox.feed.logic.versionOrder
import com.jetbrains.toolbox.feed.FeedV2
import com.jetbrains.toolbox.manager.FeedProvider
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlin.collections.emptySet
import kotlin.coroutines.CoroutineContext

/**
 * The default context pairs a SupervisorJob with Dispatchers.IO, so collection runs on IO threads
 * until that job is cancelled or the remote flow completes.
 */
class FeedProviderImpl(
    private val applicationManager: ApplicationManager,
    private val remoteApplications: RemoteApplicationsAccess, override val coroutineContext: CoroutineContext = SupervisorJob() + Dispatchers.IO
) : FeedProvider, CoroutineScope {


    /**
     * Starts with no tools and no services so subscribers to feed see a value before the first
     * remote feed arrives.
     */
    private val _feed = MutableStateFlow(
        FeedV2(
            emptySet(), emptySet()
        )
    )

    override val feed: StateFlow<FeedV2> = _feed.asStateFlow()

    init {
        // Every remote feed is regrouped into tools with their versions, builds and patches
        launch {
            // Each emission replaces the whole feed rather than merging into it.
            remoteApplications.remoteFeed.collect { _feed.value = it.toFeedV2() }
        }
    }
}

/**
 * Tool-level fields come from the item with the highest build among all items of that application
 * type; with builds 2 and 5, the metadata is taken from build 5. A build of 1 never affects it.
 */
private fun RemoteFeed.toFeedV2(): FeedV2 = FeedV2(
    items.groupBy { it.applicationType }.map { (applicationType, builds) ->
        val latest = builds.maxBy { it.build }
        Tool(
            applicationType = applicationType,
            name = latest.name,
            supersedes = latest.supersedes,
            vendor = latest.vendor,
            description = latest.description,
            orderValue = latest.orderValue,
            launched = latest.launched,
            homeUrl = latest.homeUrl,
            licenseAgreement = latest.licenseAgreement,
            productOverview = latest.productOverview,
            intelliJPlatformData = latest.intelliJPlatform,
            toolVersions = builds.groupBy { it.version }.map { (version, versionBuilds) ->
                val item = versionBuilds.maxBy { it.build }
                // Version fields come from the newest build of that version, while builds keeps
                // every item of the version. A missing quality falls back to order 0.
                ToolVersion(
                    name = version,
                    order = item.versionOrder(),
                    quality = item.quality ?: ApplicationQuality(order = 0),
                    majorVersion = item.majorVersion.orMax(),
                    icon = item.icon,
                    whatsNew = item.whatsNew,
                    builds = versionBuilds.map { it.toBuild() }
                )
            },
            patches = patches.filter { it.applicationType == applicationType }.map {
                // A patch with no os takes the current platform's os; arch is always the current
                // one.
                Patch(it.buildFrom, it.buildTo, ToolPlatform(it.os ?: currentToolPlatform.os, currentToolPlatform.arch), it.format,
                    it.url, it.size, it.auth, it.checksums, it.command, it.asserts)
            }
        )
    }.toSet(),
    services.toSet()
)

/**
 * Each item yields exactly one distribution, whose os comes from its package and whose arch comes
 * from the current platform.
 */
private fun RemoteFeedItem.toBuild() = Build(
    number = build,
    whatsNew = whatsNew,
    released = released,
    expires = expires,
    distributions = listOf(
        Distribution(
            platform = ToolPlatform(`package`.os, currentToolPlatform.arch),
            type = `package`.type,
            stripDirectories = `package`.stripDirectories,
            command = `package`.command,
            arguments = `package`.arguments,
            downloadUrl = `package`.url,
            downloadSize = `package`.size,
            auth = `package`.auth,
            checksums = `package`.checksums,
            dotAppIsSubdir = `package`.dotAppIsSubdir,
            dotDesktopExtraEntries = `package`.dotDesktopExtraEntries,
        )
    )
)
