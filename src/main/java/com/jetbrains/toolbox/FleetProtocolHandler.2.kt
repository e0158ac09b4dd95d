/*
 * Handles links whose host is "fleet" and that carry a version parameter. It waits for local
 * detection and for any install of that build already under way, and installs the build from the
 * remote feed if it is still missing. It then hands the link to a running instance of that build,
 * or starts a new one. Running instances are found by matching the PIDs listed in a cache "proc"
 * directory against live processes, and that PID's file is decoded into ProcData.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.jsonx
import com.jetbrains.toolbox.fleet.ProcData
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible
import name.kropp.kotlinx.gettext.I18n
import org.tinylog.kotlin.Logger
import java.io.File
import java.net.URI
import kotlin.jvm.internal.Ref

class FleetProtocolHandler(
    private val locals: LocalApplications,
    private val remote: RemoteApplications,
    private val pendingActions: ApplicationPendingActions,
    private val notifications: Notifications,
    private val uiGlobalState: UIGlobalState,
    private val fleetManager: FleetManager,
    private val applicationManager: ApplicationManager,
    private val osIntegrationManager: OSIntegrationManager,
    private val i18n: I18n
) : ProtocolHandler {

    override fun canHandle(uri: URI): Boolean {
        if (uri.host != "fleet") return false

        // Only the presence of "version" is checked here; its value is parsed later by BuildNumber
        // in handle.
        return parseQuery(uri)["version"] != null
    }

    override suspend fun handle(uri: URI) {
        val queryParams = parseQuery(uri)
        val version = queryParams["version"]

        if (version != null) {
            val buildNumber = BuildNumber(version)
            locals.awaitInitialDetection()
            if (fleetManager.findRequiredBuild(buildNumber) == null) {
                applicationManager.scheduleApplicationsListRefresh(ModelUpdateReason.INSTALL_VIA_LINK)
                // If an install of this build is already under progress, the handler waits for it
                // so the second lookup finds the build instead of starting a duplicate install.
                val installing = fleetManager.getInstalling(buildNumber)
                if (installing != null) {
                    uiGlobalState.showWindow()
                    pendingActions.isUnderProgress(installing)?.awaitFinish()
                }
            }
            // A null result means the build was neither found nor installed, so nothing is
            // launched.
            val existing = fleetManager.findRequiredBuild(buildNumber) ?: tryInstall(buildNumber)
            if (existing != null) {
                this.startFleetIfRequired(existing, uri)
            }
        }
    }

    private suspend fun tryInstall(buildNumber: BuildNumber): LocalFeedItem? {
        // The remote lookup below runs only after the first feed update has arrived.
        remote.awaitFirstFeedUpdate()
        Logger.info("Fleet build $buildNumber is not found, installing")
        val installItem = fleetManager.getRemote(buildNumber)
        if (installItem == null) {
            // When no build exists at all, the download page opens instead of an error
            // notification.
            if (!fleetManager.isAnyBuildExists()) {
                this.osIntegrationManager.openUrl("https://get.example/editor?from=toolbox-link")
                Logger.info("No fleet builds exist locally or remote, version: $buildNumber")
                return null
            }

            // These logs only record where other builds were seen; the user gets the same error
            // either way.
            if (fleetManager.isAnyLocalBuildExists()) {
                Logger.info("Fleet builds were found locally")
            }
            if (fleetManager.isAnyRemoteBuildExists()) {
                Logger.info("Fleet builds were found in remote feed")
            }

            this.notifications.showErrorMessage(i18n.tr("Cannot find Fleet {{versionNumber}}", "versionNumber" to buildNumber.toString()))
            return null
        } else {
            this.uiGlobalState.showWindow()
            fleetManager.install(buildNumber)
            fleetManager.removeOldBuilds(buildNumber)
            // The lookup is repeated after installing, so it can still return null.
            return fleetManager.findRequiredBuild(buildNumber)
        }
    }

    private suspend fun startFleetIfRequired(existing: LocalFeedItem, uri: URI) {
        val runningFleet = getRunning(existing)
        // A new instance is started when none is running, or when the send below fails.
        var shouldStartNewFleet = runningFleet == null

        if (runningFleet != null) {
            runInterruptible(Dispatchers.IO) {
                // Fall back to a new instance when the running one can't be reached
                val meta = runningFleet.java_process_meta
                if (meta == null || meta.port <= 0) {
                    Logger.error { "Can't send a notification to the already running Fleet" }
                    shouldStartNewFleet = true
                } else {
                    // SendUrlToRunningFleet reports failure through this ref, and a failed send
                    // falls back to launching a new process.
                    val failed = Ref.BooleanRef()
                    SendUrlToRunningFleet(runningFleet, failed, uri)()
                    shouldStartNewFleet = failed.element
                }
            }
        }

        if (shouldStartNewFleet) {
            // The link is passed as the only argument.
            locals.run(existing).start(listOf(uri.toString()))
        }
    }

    private fun getRunning(existing: LocalFeedItem): ProcData? {
        val cachesDir = platformPath("Caches", "LOCALAPPDATA", "", "XDG_CACHE_HOME", ".cache", "")
        val proc = File(cachesDir, "proc")
        // A missing or unlistable proc directory gives an empty set, so no process matches and
        // null is returned.
        val pids = proc.list()?.toSet() ?: emptySet()

        val running = ProcessHandle.allProcesses()
            .filter { it.pid().toString() in pids }
            .filter { proc ->
                val command = proc.info().command().orElse("")
                Logger.info("Trying to match command: `$command` with install dir: `${existing.installDir}`")
                // This is a substring match, and the first matching process wins.
                command.contains(existing.installDir)
            }
            .findFirst()
            .map { procData ->
                val pid = procData.pid().toString()
                val f = File(proc, pid)
                // Read and decode errors are not caught here, so they propagate out of getRunning.
                jsonx.decodeFromString(
                    ProcData.serializer(),
                    f.readText()
                )
            }
            .orElse(null)

        Logger.info("Running Fleet is: `$running`")
        return running
    }
}
