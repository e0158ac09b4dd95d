/*
 * Runs the enterprise minimum-version check each time the applications refresher reports that an
 * update check is running, and ignores status updates that are not running.
 */
package com.jetbrains.toolbox.enterprise

import com.jetbrains.toolbox.ApplicationsRefresher
import com.jetbrains.toolbox.manager.DownloadManager
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.withContext

internal class CheckingUpdatesWatcher(
    private val applicationsRefresher: ApplicationsRefresher,
    private val downloadManager: DownloadManager,
    private val checker: EnterpriseAppVersionChecker
) {
    suspend fun run() {
        applicationsRefresher.checkingForUpdates
            .filter { status -> status.running }
            .collectLatest {
                withContext(downloadManager.createSession()) {
                    checker.checkMinimumRequiredVersion()
                }
            }
    }
}
