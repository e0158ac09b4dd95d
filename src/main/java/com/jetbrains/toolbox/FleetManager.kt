/*
 * Answers Fleet build lookups against local, in-progress and remote feed items, and installs or
 * prunes Fleet builds through ApplicationManager. A successful install sets installedViaLink in
 * that build's channel settings, and removeOldBuilds only considers builds with that flag, so
 * builds installed by other means are never pruned here. Every lookup reads the current snapshot
 * values at call time.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.feed.RemoteFeedItem
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.supervisorScope

class FleetManager(
    val applicationManager: ApplicationManager,
    private val locals: LocalApplications,
    private val remote: RemoteApplications,
    private val channelSettingsManager: ChannelSettingsManager,
    private val buildsNumberToSave: Int = DEFAULT_BUILDS_NUMBER_TO_SAVE,
) {
    private companion object {
        /**
         * Default cap on link-installed builds kept by removeOldBuilds.
         */
        private const val DEFAULT_BUILDS_NUMBER_TO_SAVE = 5
    }

    fun getInstalling(buildNumber: BuildNumber): LocalFeedItem? =
        locals.getLocalInstallingItems().firstOrNull { it.applicationType == WellKnownApplications.fleet && it.build == buildNumber }

    fun getRemote(buildNumber: BuildNumber): RemoteFeedItem? =
        remote.remoteFeed.value.items.firstOrNull { it.applicationType == WellKnownApplications.fleet && it.build == buildNumber }

    suspend fun install(buildNumber: BuildNumber) {
        // Channel settings are changed only when installation succeeds; a failed result leaves
        // them as they were.
        applicationManager.installApplication(WellKnownApplications.fleet, buildNumber)
            .onSuccess { application -> application.let { markAsInstalledViaLink(it) } }
    }

    /**
     * The remote feed is checked only when no local or installing Fleet item exists.
     */
    fun isAnyBuildExists() = isAnyLocalBuildExists() || isAnyRemoteBuildExists()

    fun isAnyLocalBuildExists() =
        locals.localItems.value.any { it.applicationType == WellKnownApplications.fleet } || locals.getLocalInstallingItems().any { it.applicationType == WellKnownApplications.fleet }

    fun isAnyRemoteBuildExists() = remote.remoteFeed.value.items.any { it.applicationType == WellKnownApplications.fleet }

    // Keeps the first buildsNumberToSave link-installed builds in version order and uninstalls the rest.
    suspend fun removeOldBuilds(ignoredBuildNumber: BuildNumber?) = supervisorScope {
        val installed = getInstalledByLink().filterNot {
            // A null ignoredBuildNumber excludes nothing; the ignored build is dropped before
            // counting, so it takes no kept slot. E.g. seven link builds, one ignored, cap 5: six
            // sorted, one uninstalled.
            ignoredBuildNumber?.let { ignoredBuildNumber -> it.build == ignoredBuildNumber } ?: false
        }.sortedWith(LocalFeedItem.compareByVersion)

        installed.drop(buildsNumberToSave).forEach {
            // supervisorScope keeps one failed uninstall from cancelling the others and waits for
            // all of them before returning.
            launch {
                applicationManager.uninstallApplication(WellKnownApplications.fleet, it.channelId)
            }
        }
    }

    fun findRequiredBuild(buildNumber: BuildNumber) =
        locals.localItems.value.firstOrNull { it.applicationType == WellKnownApplications.fleet && it.build == buildNumber }

    private fun getInstalledByLink() = locals.localItems.value
        .filter { it.applicationType == WellKnownApplications.fleet }
        .filter { runBlocking { channelSettingsManager.loadChannelSettings(it) }?.installedViaLink ?: false }

    private suspend fun markAsInstalledViaLink(it: LocalFeedItem) {
        // When no settings load, nothing is saved and the build stays unmarked.
        channelSettingsManager.loadChannelSettings(it)?.apply {
            installedViaLink = true
            channelSettingsManager.saveChannelSettings(it, this)
        }
    }
}
