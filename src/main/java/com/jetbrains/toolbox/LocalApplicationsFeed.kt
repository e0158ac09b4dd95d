/*
 * Keeps the root under which installed tools live in an apps subfolder, derives channel and build
 * directories from it, and loads local items through a loader rooted there. When the settings name
 * a new root, onSettingsChange shows a progress modal, checks free space and moves the old apps
 * folder. Only after that succeeds does it swap the stored root and reload the local feed. On
 * failure the setting is written back to the current root and the modal is cleared, so the setting
 * and applicationsDirectory agree again.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.feed.ApplicationType
import com.jetbrains.toolbox.feed.RemoteFeedItem
import kotlinx.coroutines.flow.update
import name.kropp.kotlinx.gettext.I18n
import org.tinylog.kotlin.Logger
import java.io.File

class LocalApplicationsFeed(
    private val settingsManager: SettingsManager,
    private val uiGlobalState: UIGlobalState,
    private val notifications: Notifications,
    private val i18n: I18n
) {

    /**
     * This is the root, not the apps folder; every path helper appends apps itself.
     */
    private var applicationsDirectory: File

    init {
        val appHome = settingsManager.settings.value.getApplicationInstallDirectory()
        Logger.info("Using $appHome as applications install directory")
        val appsDir = File(appHome, "apps")
        // mkdirs also creates a missing root, so the apps folder exists from startup on.
        if (!appsDir.exists()) appsDir.mkdirs()
        applicationsDirectory = File(appHome)
    }

    /**
     * Gives root/apps/<type value>/<channelId>.
     */
    fun getChannelDir(applicationType: ApplicationType, channelId: String): File =
        File(applicationsDirectory, "apps") / applicationType.value / channelId

    /**
     * A build's install directory sits one level below its channel directory and is named by the
     * build value.
     */
    fun getInstallDir(channelId: String, item: RemoteFeedItem): File =
        File(getChannelDir(item.applicationType, channelId), item.build.value)

    fun fetchLocalItems(locals: LocalApplications): List<LocalFeedItem> =
        LocalApplicationsFeedLoader(applicationsDirectory).start(locals)

    fun refreshItem(channel: LocalChannel, installDir: File, item: RemoteFeedItem): LocalFeedItem {
        // Detected channels are rejected through errorResult before any loader is made.
        if (channel.isDetected) {
            errorResult("Failed to refresh detected application")
        }

        // The !! turns a null result from the loader into a NullPointerException.
        return LocalApplicationsFeedLoader(applicationsDirectory).refreshItem(channel, installDir.canonicalPath, item)!!
    }

    suspend fun onSettingsChange(settingsManager: SettingsManagerImpl, locals: LocalApplications) {
        val newAppDirectory = File(settingsManager.settings.value.getApplicationInstallDirectory())

        // File equality compares path strings, so an unchanged setting does nothing, but another
        // spelling of the same folder counts as a change.
        if (applicationsDirectory == newAppDirectory) return

        uiGlobalState.state.value = UIModalState.Progress(
            i18n.tr(
                "Moving installed tools to {{pathToDirectory}}",
                "pathToDirectory" to newAppDirectory.absolutePath
            )
        )

        // Read before applicationsDirectory is reassigned, so this is the old root's apps folder.
        val oldAppDirectory = getApplicationsDir()
        val newTargetDirectory = newAppDirectory / "apps"
        
        // Check that the target partition has room for the installed tools; the target does not
        // exist yet, so its nearest existing parent is measured
        val targetPartition = generateSequence(newTargetDirectory.absoluteFile) { it.parentFile }.first { it.exists() }
        val freeSpace = targetPartition.usableSpace.takeIf { it > 0 } ?: targetPartition.freeSpace
        // A zero from usableSpace falls back to freeSpace; if both read zero, the space check is
        // skipped.
        if (freeSpace > 0) {
            val neededSpace = getDirectoryInfo(oldAppDirectory).size
            // For example, 5 GB installed against 3 GB free aborts here before any file is
            // touched.
            if (neededSpace > freeSpace) {
                Logger.error("Not enough free space on target partition: needed ${humanFileSize(neededSpace)}, available ${humanFileSize(freeSpace)}")
                val errorMessage = i18n.tr(
                    "Not enough free space on target partition: needed {{neededSize}}, available {{availableSize}}",
                    "neededSize" to humanFileSize(neededSpace),
                    "availableSize" to humanFileSize(freeSpace)
                )
                notifications.showErrorMessage(errorMessage)
                abortMoveLocalItems(settingsManager)
                return
            }
        }
        if (!oldAppDirectory.exists()) {
            Logger.info("Application directory doesn't exist, skip copying")
            // With nothing to move, only the new apps folder is created, so the new root is still
            // usable.
            newTargetDirectory.mkdirs()
        } else {
            try {
                moveLocalItems(oldAppDirectory, newTargetDirectory)
            } catch (t: Throwable) {
                // The description only reaches the log; the user sees a generic message.
                val description = t.message ?: ", please exit all running application"
                Logger.error("Failed to change applications directory $description")
                val errorMessage = i18n.tr("Failed to change applications directory")
                notifications.showErrorMessage(errorMessage)
                abortMoveLocalItems(settingsManager)
                return
            }
        }

        // The root switches only after the move, so updateLocalFeed reads from the new location.
        applicationsDirectory = newAppDirectory
        locals.updateLocalFeed()
        uiGlobalState.state.value = UIModalState.Normal
        val successMessage = i18n.tr("Applications directory changed")
        notifications.showInfoMessage(successMessage)
    }

    /**
     * Tries a direct move first; if that throws, it copies recursively and then deletes the
     * source, and removes the partial copy when the copy fails. Both success paths return true,
     * and failures are reported through errorResult, inside the caller's catch.
     */
    private fun moveLocalItems(oldAppDirectory: File, newAppDirectory: File): Boolean {
        Logger.info("Moving installed tools from" + oldAppDirectory + "to" + newAppDirectory)

        // An existing target is refused, so files are never merged into an existing folder.
        if (newAppDirectory.exists()) {
            Logger.error("Target directory exists")
            errorResult("Target directory exists")
        }

        try {
            moveFile(oldAppDirectory, newAppDirectory)
        } catch (e: Throwable) {
            Logger.error(e, "Failed to move $oldAppDirectory to $newAppDirectory")
            Logger.info("Reverting to copy & delete")
            try {
                oldAppDirectory.copyRecursively(newAppDirectory)
            } catch (e: Throwable) {
                Logger.error(e, "Failed to copy $oldAppDirectory to $newAppDirectory")
                try {
                    newAppDirectory.deleteRecursively()
                } catch (e: Throwable) {
                    Logger.error(e, "Failed to remove newly created directory")
                }
                errorResult("Failed to copy $oldAppDirectory to $newAppDirectory")
            }
            Logger.info("Moved all files to $newAppDirectory Removing $oldAppDirectory")
            try {
                // A failed delete is only logged; the move still counts as done, and both copies
                // are left on disk.
                oldAppDirectory.deleteRecursively()
            } catch (e: Throwable) {
                Logger.error(e, "Failed to remove old applications directory")
            }
            return true
        }

        Logger.info("Moved all tools to $newAppDirectory")
        return true
    }

    /**
     * Writes the root still in use back into the settings, then clears the progress modal.
     */
    private fun abortMoveLocalItems(settingsManager: SettingsManagerImpl) {
        settingsManager.settings.update {
            it.setApplicationInstallDirectory(applicationsDirectory.absolutePath)
        }
        uiGlobalState.state.value = UIModalState.Normal
    }

    private fun getApplicationsDir(): File {
        return File(this.applicationsDirectory, "apps")
    }

}
