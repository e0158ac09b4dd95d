/*
 * Runs a small local NanoHTTPD server where web pages from allowed HTTPS origins can read the
 * build number or ask for an application install. Each request passes a fixed-window rate limit,
 * then an origin check, then routing by method and path. Replies to allowed origins carry CORS
 * headers. An install request is checked against local installing and installed items, then looked
 * up in the remote feed, and a found item opens a modal prompt through the shared UI state.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.feed.RemoteFeedItem
import fi.iki.elonen.NanoHTTPD
import fi.iki.elonen.NanoHTTPD.IHTTPSession
import fi.iki.elonen.NanoHTTPD.Method
import fi.iki.elonen.NanoHTTPD.Response
import kotlinx.coroutines.runBlocking
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
import org.tinylog.kotlin.Logger
import java.io.Closeable
import kotlin.time.DurationUnit
import kotlin.time.toDuration

class Webserver(
    private val localApplications: LocalApplications,
    private val remoteApplications: RemoteApplicationsAccess,
    private val applicationManager: ApplicationManager,
    private val uiGlobalState: UIGlobalState,
    port: Int = 52829,
    private val clock: Clock = Clock.System
) : NanoHTTPD(port), Closeable {
    /**
     * Start of the current rate-limit window. The distant-past default makes the first request
     * open a fresh window.
     */
    private var rateLimitPeriodStart = Instant.DISTANT_PAST
    private var requestsInPeriod = 0
    private val gracePeriod = 5.toDuration(DurationUnit.SECONDS)
    private val requestsLimit = 3

    init {
        try {
            // Starts listening at once with a 5000 ms socket timeout on a non-daemon thread. A
            // startup failure is only logged.
            start(5000, false)
        } catch (t: Throwable) {
            Logger.error("Failed to create built-in webserver: ${t.message}")
        }
    }

    override fun serve(session: IHTTPSession): Response {
        // Allow at most requestsLimit requests within each gracePeriod window
        val requestTime = clock.now()
        // Example: a request at t=0 opens a window with count 1. Requests at 1s and 2s raise the
        // count to 3. One at 3s makes 4 and gets 429. A request at 5s opens a new window.
        if (rateLimitPeriodStart + gracePeriod > requestTime) {
            requestsInPeriod++
            if (requestsInPeriod > requestsLimit) {
                return newFixedLengthResponse(Response.Status.TOO_MANY_REQUESTS, MIME_PLAINTEXT, "Too many requests")
            }
        } else {
            rateLimitPeriodStart = requestTime
            requestsInPeriod = 1
        }

        // Checked after the rate limit, so requests with a missing or disallowed origin still use
        // up the window's budget.
        val origin = session.headers["origin"]
        if (!isValidOrigin(origin)) {
            return newFixedLengthResponse(Response.Status.FORBIDDEN, MIME_PLAINTEXT, "Forbidden")
        }

        Logger.debug("Serving ${session.method.name} ${session.uri}")

        if (session.method == Method.OPTIONS) {
            // Answers a CORS preflight with an empty 204.
            return addCORS(newFixedLengthResponse(Response.Status.NO_CONTENT, "", ""), origin)
        }

        if (session.method == Method.GET && session.uri == "/version") {
            return addCORS(
                newFixedLengthResponse(
                    Response.Status.OK,
                    "application/json",
                    "{\"build\":\"${Build.buildNumber}\"}"
                ), session.headers["origin"]
            )
        }

        // A URI like /install/T/123 splits into empty, install, type and build, hence the size-4
        // and empty-first checks. A trailing slash adds a fifth element and ends in 404.
        val path = session.uri?.split('/')
        var response: Response
        if (session.method == Method.GET && path != null && path.size == 4 && path[0] == "" && path[1] == "install") {
            val applicationType = path[2]
            val buildNumber = BuildNumber(path[3])

            // Blocks this server thread until local detection finishes, so the lists below are
            // complete.
            runBlocking {
                localApplications.awaitInitialDetection()
            }

            // An exact type-and-build match that is still installing answers 409. An installed
            // match below answers 200 without prompting.
            if (localApplications.getLocalInstallingItems().any {
                    it.feedItem.applicationType.value == applicationType && it.feedItem.build == buildNumber
                }) {
                Logger.info("Requested application and build is already installing: $applicationType $buildNumber")
                return addCORS(
                    newFixedLengthResponse(Response.Status.CONFLICT, MIME_PLAINTEXT, "Busy"),
                    session.headers["origin"]
                )
            }

            if (localApplications.localItems.value.any {
                    it.feedItem.applicationType.value == applicationType && it.feedItem.build == buildNumber
                }) {
                Logger.info("Requested application and build is already installed: $applicationType $buildNumber")
                return addCORS(
                    newFixedLengthResponse("OK"),
                    session.headers["origin"]
                )
            }

            val feedItem = findFeedItem(applicationType, buildNumber)
            if (feedItem != null) {
                Logger.info("Prompt user to install $feedItem")
                // The atomic swap from Normal lets only one prompt show at a time. If another
                // modal is open, the request gets 409 and the UI is left unchanged.
                if (uiGlobalState.state.compareAndSet(UIModalState.Normal, UIModalState.FeedjetItem(feedItem))) {
                    response = addCORS(
                        newFixedLengthResponse("OK"),
                        session.headers["origin"]
                    )
                } else {
                    Logger.error("UI is not in the normal state: ${uiGlobalState.state.value}")
                    response = addCORS(
                        newFixedLengthResponse(Response.Status.CONFLICT, MIME_PLAINTEXT, "Busy"),
                        session.headers["origin"]
                    )
                }
                return response
            }

            Logger.warn("Requested application and build not found: $applicationType $buildNumber")
        }

        response = newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "Not Found")
        return addCORS(response, session.headers["origin"])
    }

    /**
     * Searches the current remote feed. On a miss it schedules a list refresh and reads the feed
     * value once more, giving null if the item is still absent.
     */
    private fun findFeedItem(
        applicationType: String,
        buildNumber: BuildNumber
    ): RemoteFeedItem? = runBlocking {
        remoteApplications.remoteFeed.value.items.find { it.applicationType.value == applicationType && it.build == buildNumber }
            ?.let {
                return@runBlocking it
            }

        applicationManager.scheduleApplicationsListRefresh(ModelUpdateReason.INSTALL_VIA_LINK)
        remoteApplications.remoteFeed.value.items.find { it.applicationType.value == applicationType && it.build == buildNumber }
    }

    /**
     * Accepts only HTTPS origins ending in one of three domain suffixes or equal to one of two
     * exact origins.
     */
    private fun isValidOrigin(origin: String?): Boolean {
        return when {
            origin == null -> false
            !origin.startsWith("https://") -> false
            origin.endsWith(".toolbox.app") -> true
            origin.endsWith(".jetbrains.com") -> true
            origin.endsWith(".intellij.net") -> true
            origin == "https://toolbox.app" -> true
            origin == "https://jetbrains.com" -> true
            else -> false
        }
    }

    /**
     * Echoes the caller's exact origin, not a wildcard, and only when it passes the same check.
     */
    private fun addCORS(response: Response, origin: String?): Response {
        if (isValidOrigin(origin)) {
            response.addHeader("Access-Control-Allow-Origin", origin)
            response.addHeader("Access-Control-Allow-Methods", "GET, OPTIONS")
        }
        return response
    }

    override fun close() = stop()
}
