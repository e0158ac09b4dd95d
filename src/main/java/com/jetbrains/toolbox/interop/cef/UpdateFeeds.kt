/*
 * Updates the local feed, then the remote feed, then the local feed again, while a coroutine on
 * the application manager updates OS links once initial local detection finishes.
 */
package com.jetbrains.toolbox.interop.cef

import com.jetbrains.toolbox.ApplicationManagerImpl
import com.jetbrains.toolbox.LocalApplications
import com.jetbrains.toolbox.RemoteApplications
import com.jetbrains.toolbox.StorageManagerImpl
import com.jetbrains.toolbox.interop.Processes
import kotlinx.coroutines.launch

internal suspend fun updateFeeds(
    locals: LocalApplications,
    applicationManager: ApplicationManagerImpl,
    remotes: RemoteApplications,
    storageManager: StorageManagerImpl
) {
    locals.updateLocalFeed()

    // Launched rather than awaited, so waiting for detection does not delay the remote feed
    // update.
    applicationManager.launch {
        locals.awaitInitialDetection()
        applicationManager.bulkUpdateOSLinks()
    }

    remotes.updateRemoteFeed()

    // Refresh the local feed again once the remote feed has been updated
    locals.updateLocalFeed()

    storageManager.checkLastStartedVersion()
    Processes.cleanupOldStdOutputFiles()
}
