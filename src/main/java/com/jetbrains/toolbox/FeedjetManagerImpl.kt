/*
 * Turns "feedjet" deep links into install requests. handle downloads the feed named by the link's
 * "url" query parameter and parses it. It accepts the feed only if it holds exactly one item that
 * some install handler supports, and then puts that item into the shared modal UI state so the
 * user can confirm. A later installFeedjet or cancel call clears that modal state. installFeedjet
 * also delegates the install to the first matching handler.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.feed.RemoteFeedItem
import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.manager.DownloadManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.update
import name.kropp.kotlinx.gettext.I18n
import okhttp3.Request
import okhttp3.Response
import org.tinylog.kotlin.Logger
import java.net.URI
import kotlin.coroutines.CoroutineContext

/**
 * Handles remote feed items such as applications
 * or updates to installed items.
 * FeedjetManager is triggered by the [protocol handler][ProtocolHandler].
 * These items are downloaded from a remote server
 * and then are checked whether they might be installed.
 *
 * @param downloadManager required to perform download operations
 *
 * @param progressManager required to show progress while the feed is downloaded
 *
 * @param installHandlers handlers that may install a feedjet item
 * @see RemoteFeedItemInstallHandler
 *
 * @param notifications required to show error messages
 *
 * @param applicationFeedJSONLoader required to load FeedV1 from an `InputStream`
 *
 * @param coroutineContext coroutine context to run install tasks
 */
class FeedjetManagerImpl(
    private val downloadManager: DownloadManager,
    private val progressManager: ProgressManager,
    private val installHandlers: List<RemoteFeedItemInstallHandler>,
    private val notifications: Notifications,
    private val applicationFeedJSONLoader: ApplicationFeedJSONLoader,
    private val uiGlobalState: UIGlobalState,
    private val i18n: I18n,
    override val coroutineContext: CoroutineContext = SupervisorJob() + Dispatchers.IO,
) : FeedjetManager, ProtocolHandler {

    /**
     * Both checks must pass, so a host other than "toolbox", or a path such as "/other/feedjet",
     * is left to other handlers.
     */
    override fun canHandle(uri: URI): Boolean =
        uri.host == "toolbox" && uri.path.startsWith("/feedjet")

    override suspend fun handle(uri: URI) {
        val queryMap = uri.parseQuery()
        // A link without a "url" parameter ends the call here, before any session or progress
        // indicator is created.
        val feedLocation = queryMap["url"] ?: return

        Logger.info("Processing feedjet from url $feedLocation")

        val session = downloadManager.createSession()

        // Every later exit, including the early returns and thrown exceptions, reaches the finally
        // block that closes this progress.
        val progress = progressManager
            .createProgress(trl("Updating…"), ActionProgress.ProgressType.INFERIOR, true)

        try {
            val request = Request.Builder().get().url(feedLocation).build()
            val call = session.httpClient.newCall(request)
            val response: Response = call.await()

            if (!response.isSuccessful) {
                Logger.warn("Unable to download feed from $feedLocation: ${response.message}")

                // A proxy authentication failure is only logged; every other HTTP failure also
                // shows the server's message to the user.
                if (response.message != "Failed to authenticate with proxy") {
                    notifications.showErrorMessage(
                        i18n.tr(
                            "Cannot download package description: {{errorMessage}}",
                            "errorMessage" to response.message,
                        )
                    )
                }
                return
            }

            Logger.debug("Downloaded feed $feedLocation")

            // Any parse failure becomes one generic notification. A missing body turns the whole
            // expression into null instead, which is handled below.
            val feedV1 = try {
                response.body?.byteStream()?.use {
                    applicationFeedJSONLoader.parse(feedLocation, it)
                }
            } catch (t: Throwable) {
                Logger.warn("Unable to parse feed from $feedLocation ${t.message}")
                notifications.showErrorMessage(i18n.tr("Cannot read package description"))
                return
            }

            if (null == feedV1) {
                Logger.warn("Response body is null for $feedLocation")
                return
            }

            // Counts by walking the item collection, so an empty feed gives 0 and a two-item feed
            // gives 2; both are rejected below.
            var itemsNumber = 0
            feedV1.feedItems.forEach { itemsNumber++ }

            Logger.info("Found $itemsNumber feed items in feedjet $feedLocation")
            feedV1.feedItems.forEach { Logger.debug(it.presentableFullNameAndVersionAndBuild) }
            Logger.debug("End of feedjet $feedLocation")

            if (itemsNumber != 1) {
                Logger.warn("Expected exactly ONE feed item in feedjet")
                notifications.showErrorMessage(
                    i18n.tr("Wrong feedjet file format, expected exactly one item")
                )
                return
            }

            val feedItem = feedV1.feedItems.first()

            // Handlers are tried in list order, so when several accept the item, the earliest one
            // wins.
            val installHandler = installHandlers.firstOrNull { it.isSupportedFeedjetItem(feedItem) }

            if (installHandler == null) {
                Logger.warn("Cannot update to feed item $feedItem from $feedLocation")
                notifications.showErrorMessage(i18n.tr("Cannot install requested item"))
                return
            }

            Logger.info("Asking user permission to install" + feedItem.presentableFullNameAndVersionAndBuild)
            Logger.debug("Current state " + uiGlobalState.state.value)
            // The state changes only if it is currently Normal. If another modal is showing, the
            // request is dropped without a message, and the progress still closes.
            uiGlobalState.state.compareAndSet(UIModalState.Normal, UIModalState.FeedjetItem(feedItem))
        } finally {
            progress.close()
        }
    }

    /**
     * Resets the modal state before delegating to the first handler that supports the item. If no
     * handler matches, nothing is installed and the state is left as it was.
     */
    override suspend fun installFeedjet(tool: RemoteFeedItem) {
        Logger.info("Installing from feedjet $tool")

        for (installHandler in installHandlers) {
            if (installHandler.isSupportedFeedjetItem(tool)) {
                resetGlobalState()
                return installHandler.installFeedjetItem(tool)
            }
        }
    }

    override fun cancel() {
        resetGlobalState()
    }

    /**
     * update reruns the lambda until its compare-and-set succeeds. Only a pending FeedjetItem is
     * replaced by Normal, so any other modal state survives.
     */
    private fun resetGlobalState() {
        // pattern for lock-free algorithm to change global states
        uiGlobalState.state.update { state ->
            when (state) {
                is UIModalState.FeedjetItem -> UIModalState.Normal
                else -> state
            }
        }
    }
}
