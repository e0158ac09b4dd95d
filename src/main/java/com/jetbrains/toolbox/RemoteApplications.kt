/*
 * Keeps the current application feed as observable state. It starts with feeds parsed from bundled
 * resources, and updateRemoteFeed replaces it with downloaded feeds passed through the enterprise
 * filter. A semaphore created with its only permit already taken makes callers of
 * awaitFirstFeedUpdate suspend until an update finishes.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.enterprise.filter.FeedFilterManager
import com.jetbrains.toolbox.feed.FeedLocationProvider
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import org.tinylog.kotlin.Logger

class RemoteApplications(
    private val feedFilter: FeedFilterManager,
    private val feedLocationProvider: FeedLocationProvider,
    private val applicationFeedJSONLoader: ApplicationFeedJSONLoader,
    private val applicationFeedDownloader: ApplicationFeedDownloader,
) : RemoteApplicationsAccess {

    /**
     * Built eagerly during construction, so subscribers see the bundled feed before any download
     * finishes.
     */
    private val myRemoteFeed = MutableStateFlow(preloadFeedFromResources())
    override val remoteFeed: StateFlow<RemoteFeed> = myRemoteFeed.asStateFlow()

    /**
     * One permit, acquired from the start, so every acquisition suspends until updateRemoteFeed
     * releases it.
     */
    private val myFirstFeedLoadLock = Semaphore(1, 1)

    @Suppress("SwallowedException")
    private fun preloadFeedFromResources(): RemoteFeed {
        Logger.debug("Preloading Release, Android Studio and Third-party feeds from resources")
        return try {
            // Resource paths that do not resolve to a stream are dropped by mapNotNull instead of
            // failing the preload.
            val itemsFromResources = feedLocationProvider.feedsFromResources()
                .mapNotNull { url ->
                    javaClass.getResourceAsStream(url)?.use { stream ->
                        applicationFeedJSONLoader.parse(
                            url,
                            stream
                        )
                    }
                }
            // Uses the poUrls of the first parsed feed that has them; the maps of later feeds are
            // ignored.
            val poUrls = itemsFromResources.firstNotNullOfOrNull { it.poUrls } ?: emptyMap()
            RemoteFeed(
                itemsFromResources.flatMap { it.feedItems },
                emptyList(), // no patches are preloaded from resources
                itemsFromResources.flatMap { it.services },
                poUrls
            )
        } catch (t: Throwable) {
            // Any failure, including a parse error in one feed, leaves an entirely empty feed
            // rather than a partial one.
            Logger.error(t, "Unable to load built-in feed")
            RemoteFeed(emptyList(), emptyList(), emptyList(), emptyMap())
        }
    }

    override suspend fun updateRemoteFeed() {
        Logger.debug("Started fetching applications feeds: remote")
        val feeds = applicationFeedDownloader.updateFeeds(feedLocationProvider.feeds())
        // apply the enterprise feed filter
        val data = feedFilter.filter(feeds)
        val items = data.feedItems
        val services = data.services
        val patches = data.patchItems
        if (items.isEmpty() && patches.isEmpty() && services.isEmpty()) {
            Logger.warn("Feed update return en empty result, not updating current feed items")
            errorResult("Failed to download feed")
        }
        Logger.warn("Feed update finished, found: ${items.size} items, ${patches.size} patches")
        // Items, patches and services come from the filtered result, but poUrls come from the
        // unfiltered download.
        myRemoteFeed.value = RemoteFeed(items, patches, services, feeds.poUrls)

        // Releases only while the permit is still taken, so repeated updates add no permits; a
        // release that would exceed the single permit throws IllegalStateException, which is
        // ignored.
        if (myFirstFeedLoadLock.availablePermits == 0) {
            try {
                myFirstFeedLoadLock.release()
            } catch (e: IllegalStateException) {
                // ignore
            }
        }
    }

    /**
     * Takes and returns the permit at once, so it suspends only until the first release and
     * returns immediately afterwards.
     */
    suspend fun awaitFirstFeedUpdate() = myFirstFeedLoadLock.withPermit { }
}
