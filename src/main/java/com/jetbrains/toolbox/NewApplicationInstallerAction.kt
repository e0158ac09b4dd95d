/*
 * Downloads one build to a checksum-prefixed file in the download manager's directory, verifies
 * it, then extracts it into the target directory. start runs the work inside a download session
 * context, and doFetchAndInstall turns any throwable into a FAILED InstallResult instead of an
 * exception. The shared progress object is reset before each phase. A file that fails verification
 * is deleted before the error is raised.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.accounts.AccountManager
import com.jetbrains.toolbox.download.getAuthHeaderIfRequired
import com.jetbrains.toolbox.feed.logic.DownloadableItem
import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.manager.DownloadManager
import com.jetbrains.toolbox.model.TBuild
import kotlinx.coroutines.withContext
import okio.FileSystem
import okio.Path
import okio.Path.Companion.toOkioPath
import org.tinylog.kotlin.Logger

class NewApplicationInstallerAction(
    private val build: TBuild,
    private val targetDirectory: Path,
    private val progress: ActionProgress,
    private val downloadManager: DownloadManager,
    private val accountManager: AccountManager,
    private val fileSystem: FileSystem
) {

    /**
     * Everything below runs in the coroutine context returned by createSession, including the file
     * download.
     */
    suspend fun start(): InstallResult {
        return withContext(downloadManager.createSession()) {
            doFetchAndInstall()
        }
    }

    /**
     * Patches are not used here, so both outcomes report NO_PATCHES. A throwable with no message
     * becomes "Unknown install error".
     */
    private suspend fun doFetchAndInstall(): InstallResult {
        return try {
            fullInstall()
            InstallResult(InstallOutcome.SUCCEEDED, "", null, PatchOutcome.NO_PATCHES)
        } catch (t: Throwable) {
            InstallResult(InstallOutcome.FAILED, t.message ?: "Unknown install error", t, PatchOutcome.NO_PATCHES)
        }
    }

    private suspend fun fullInstall() {
        // The download phase is measured against build.downloadSize. Extraction has no measurable
        // total, so its phase is indeterminate with a total of 1.
        progress.reset(ActionProgress.ProgressType.NORMAL, build.downloadSize, trl("Downloading…"))
        val downloadedFile = try {
            downloadItem(build, progress)
        } catch (e: Exception) {
            Logger.warn(e, "Download failed. ${e.message}")
            errorResult("Download failed. ${e.message}", e)
        }

        progress.reset(ActionProgress.ProgressType.INDETERMINATE, 1, trl("Installing…"), false)
        try {
            ApplicationPackageExtractor(
                build.type,
                build.command,
                build.stripDirectories,
                "type-${build.id}",
                downloadedFile.toFile(),
                targetDirectory.toFile()
            ).extract()
        } catch (e: Exception) {
            Logger.warn(e, "Failed to extract package. ${e.message}")
            errorResult("Failed to extract package. ${e.message}", e)
        }
    }

    private fun uniqueDownloadFilename(item: DownloadableItem): Path {
        val myDownloadDir = downloadManager.downloadDirectory.toOkioPath()
        // Puts the first nine characters of the first checksum before the URL-derived name,
        // because the range 0..8 is inclusive. Builds with different checksums therefore get
        // different files. With no checksums the template writes "null", and a checksum shorter
        // than nine characters makes substring throw.
        return myDownloadDir.resolve("${item.checksums.firstOrNull()?.value?.substring(0..8)}-${filenameFromUrl(item.downloadUrl)}")
    }

    private suspend fun downloadItem(downloadableItem: DownloadableItem, myProgress: ActionProgress): Path {
        val url = downloadableItem.downloadUrl
        Logger.info("ApplicationInstallerAction: will install application $downloadableItem")

        val authorization = downloadableItem.getAuthHeaderIfRequired(accountManager)
        val downloadedFile = uniqueDownloadFilename(downloadableItem)
        val result = downloadManager.fileDownloader.getFile(url, downloadedFile, downloadableItem.downloadSize, myProgress, authorization)
        // Cancellation is checked before the generic failure so that a user cancel gets its own
        // message. Only a Failed result carries error text.
        if (result !is DownloadResult.Downloaded) {
            if (myProgress.state.value.isCanceled) {
                errorResult("Download cancelled")
            }
            errorResult((result as? DownloadResult.Failed)?.error ?: "Unknown download error")
        }

        return try {
            ApplicationPackageVerifier.verify(downloadableItem, downloadedFile.toFile())
            downloadedFile
        } catch (t: Throwable) {
            // The unverified file is removed from the download directory. A failed delete is only
            // logged, so the verification error is still the one reported.
            try {
                fileSystem.delete(downloadedFile)
            } catch (t: Throwable) {
                Logger.error(t, "Failed to delete downloaded file $downloadedFile")
            }
            errorResult("Verification error: ${t.message}", t)
        }
    }
}
