/*
 * Removes an installed build by reporting progress, then warning and stopping if the install
 * directory is missing. Otherwise it gets the application directory from
 * ApplicationUninstallAction.checkRunningApplications, and any failure there becomes an
 * errorResult that carries the item's presentable name and version. Only after that check succeeds
 * does it run the caller's callback, then delete the feed item's marker file and the application
 * directory, in that order.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.feed.RemoteFeedItem
import com.jetbrains.toolbox.feed.logic.getPresentableFullNameAndVersion
import com.jetbrains.toolbox.i18n.trl
import java.io.File
import org.tinylog.kotlin.Logger

class ApplicationRemoveBuildAction(private val item: LocalFeedItem, private val callback: suspend () -> Unit, private val progress: ActionProgress) {
    suspend fun start() {
        progress.update(trl("Removing…"), false)
        val installDir = File(item.installDir)
        Logger.info("Removing $item from $installDir. $item")
        if (!installDir.exists()) {
            Logger.warn("Nothing to remove. Directory${installDir}does not exist")
            return
        }

        val applicationDir = try {
            ApplicationUninstallAction.checkRunningApplications(installDir, false)
        } catch (t: Throwable) {
            errorResult("${item.feedItem.getPresentableFullNameAndVersion()}${t.message}", t)
        }
        callback()
        removeMarkerFile()
        removeApplicationDir(item.feedItem, applicationDir)
    }

    private fun removeMarkerFile() {
        val marker = item.getFeedItemFile()
        if (marker.exists()) {
            marker.delete()
        }
    }

    /**
     * The application directory is the one returned by checkRunningApplications, not the install
     * directory that was checked at the start.
     */
    private fun removeApplicationDir(item: RemoteFeedItem, appDir: File) {
        if (!appDir.exists()) {
            errorResult("No versions of application type ${item.applicationType} were installed")
        }

        appDir.deleteRecursively()
    }
}
