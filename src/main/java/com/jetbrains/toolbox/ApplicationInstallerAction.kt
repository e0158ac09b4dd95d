/*
 * Installs one feed item into a target directory, either by downloading and applying a patch
 * sequence or by downloading and extracting the full package, then records the item as a JSON
 * marker file. start runs doFetchAndInstall inside a download-manager session and writes the
 * marker unless the outcome is FAILED. doFetchAndInstall compares any existing marker by ID and
 * signature to skip work, then wipes the directory, tries patches, and falls back to a full
 * install when patching fails. Failures are reported as InstallResult values, and errors raised
 * through errorResult in the helpers are caught by their callers.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.accounts.AccountManager
import com.jetbrains.toolbox.datamodel.SelfSettings
import com.jetbrains.toolbox.datamodel.jsonx
import com.jetbrains.toolbox.download.getAuthHeaderIfRequired
import com.jetbrains.toolbox.feed.RemoteFeedItem
import com.jetbrains.toolbox.feed.RemotePatchItem
import com.jetbrains.toolbox.feed.logic.DownloadableApplicationPackage
import com.jetbrains.toolbox.feed.logic.DownloadableItem
import com.jetbrains.toolbox.feed.logic.DownloadableRemotePatchItem
import com.jetbrains.toolbox.feed.logic.RemoteSignatureItem
import com.jetbrains.toolbox.feed.logic.isEqualByID
import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.manager.DownloadManager
import kotlinx.coroutines.withContext
import name.kropp.kotlinx.gettext.I18n
import org.tinylog.kotlin.Logger
import java.io.File

class ApplicationInstallerAction(
  private val item: RemoteFeedItem,
  private val patch: InstallPatchSequence?,
  private val targetDirectory: File,
  private val targetMarkerFile: File,
  private val progress: ActionProgress,
  private val downloadManager: DownloadManager,
  private val accountManager: AccountManager,
  private val i18n: I18n,
  private val activationHandlers: List<ApplicationHandler>
) {

  suspend fun start(): InstallResult {
    // All downloads in the install run inside the coroutine context that createSession returns.
    val result = withContext(downloadManager.createSession()) {
      doFetchAndInstall()
    }

    // ALREADY_HERE also reaches the marker write, so the marker is rewritten with the current item
    // even when nothing was installed.
    if (result.details == InstallOutcome.FAILED) return result

    try {
      targetMarkerFile.writeText(SelfSettings.diskWriter.encodeToString(RemoteFeedItem.serializer(), item))
    } catch (t: Throwable) {
      // A failed marker write keeps the original outcome, so a caller can see SUCCEEDED together
      // with an errorString and errorCause.
      return InstallResult(
        details = result.details,
        errorString = "Unable to create feed file: $targetMarkerFile. ${t.message}",
        errorCause = t,
        patchDetails = result.patchDetails
      )
    }
    Logger.info("Application ${item.applicationType} ${item.build}. Installed to $targetDirectory.")
    return result
  }


  suspend fun doFetchAndInstall(): InstallResult {
    if (targetMarkerFile.exists()) {
      // A marker that cannot be parsed counts as absent, so the code goes on to a fresh install.
      val existingMarker = try {
        jsonx.decodeFromString(RemoteFeedItem.serializer(), targetMarkerFile.readText())
      } catch (t: Throwable) {
        Logger.warn(t, "Invalid marker file: $targetMarkerFile")
        null
      }
      if (existingMarker != null && existingMarker.isEqualByID(item)) {
        if (ApplicationPackageVerifier.isSameBySignature(existingMarker, item)) {
          Logger.info("Application is already here. Updating feed item")
          return InstallResult(InstallOutcome.ALREADY_HERE)
        }
        // With a matching ID but a different signature, the files are kept unless patches exist.
        // Only in that case does the code fall through and wipe the directory.
        if (patch == null || patch.patches.isEmpty()) {
          Logger.warn("Application is already here, but with a wrong checksum. Subsequent patch updates may fail. Updating feed item")
          return InstallResult(InstallOutcome.ALREADY_HERE)
        }
        Logger.error("Removing invalid application: $targetDirectory")
      }
    }

    try {
      // The directory is always emptied and recreated before either install path, so no files from
      // an earlier build remain.
      prepareTargetDirectory()
    } catch (t: Throwable) {
      Logger.warn("Failed to prepare Directory. ${t.message}")
      return InstallResult(
        details = InstallOutcome.FAILED,
        errorString = "Failed to prepare Directory. ${t.message}"
      )
    }

    // A null patch gives NO_PATCHES. A successful patch returns at once. A FAILED or
    // FAILED_DOWNLOAD outcome re-prepares the directory, because patching may have left it
    // half-changed, and then continues to the full install with that outcome recorded. An
    // exception here, such as the Canceled error, ends the whole install as FAILED.
    val patchDetails = patch?.let { patches ->
      try {
        val patchOutcome = patchInstall(patches)
        if (patchOutcome == PatchOutcome.SUCCEEDED) return InstallResult(
          details = InstallOutcome.SUCCEEDED,
          patchDetails = patchOutcome
        )
        else Logger.error("Failed to ${if (patchOutcome == PatchOutcome.FAILED_DOWNLOAD) "download" else "apply"} patches. Will try full install...")

        try {
          prepareTargetDirectory()
        } catch (t: Throwable) {
          Logger.warn("Failed to prepare Directory. ${t.message}")
          return InstallResult(
            details = InstallOutcome.FAILED,
            errorString = "Failed to prepare Directory. ${t.message}"
          )
        }
        patchOutcome
      } catch (t: Throwable) {
        Logger.error("Failed to apply patches. ${t.message} $patch")
        return InstallResult(
          details = InstallOutcome.FAILED,
          errorString = t.message ?: "Unknown error",
          errorCause = t,
          patchDetails = PatchOutcome.FAILED_DOWNLOAD
        )
      }
    } ?: PatchOutcome.NO_PATCHES

    return try {
      fullInstall()
      InstallResult(
        details = InstallOutcome.SUCCEEDED,
        patchDetails = patchDetails
      )
    } catch (t: Throwable) {
      InstallResult(
        details = InstallOutcome.FAILED,
        errorString = t.message ?: "Unknown install error",
        errorCause = t,
        patchDetails = patchDetails
      )
    }
  }

  private suspend fun fullInstall() {
    val downloadablePackage = DownloadableApplicationPackage(item.`package`)
    // Progress is measured in bytes against the package's downloadSize.
    progress.reset(ActionProgress.ProgressType.NORMAL, downloadablePackage.downloadSize, trl("Downloading…"))

    val downloadedFile = try {
      downloadItem(downloadablePackage, progress)
    } catch (t: Throwable) {
      Logger.warn(t, "Download failed. ${t.message}")
      errorResult("Download failed. ${t.message}", t)
    }

    // Extraction has no byte count, so progress switches to indeterminate with a nominal total of
    // 1.
    progress.reset(ActionProgress.ProgressType.INDETERMINATE, 1, trl("Installing…"), false)
    try {
      ApplicationPackageExtractor(item, downloadedFile, targetDirectory).extract()
    } catch (t: Throwable) {
      Logger.warn(t, "Failed to extract package. ${t.message}")
      errorResult("Failed to extract package. ${t.message}", t)
    }
    Logger.info("Application ${item.applicationType} ${item.build}. Extracted to $targetDirectory.")
  }

  // File name is prefixed with the first nine characters of the item's first checksum
  private fun uniqueDownloadFilename(item: DownloadableItem): File {
    // The range 0..8 is inclusive. For example, checksum abcdef0123456789 and file idea.tar.gz
    // give abcdef012-idea.tar.gz. A checksum shorter than nine characters throws. With no
    // checksums, the template inserts the text null.
    return downloadManager.downloadDirectory / (filenameFromUrl(item.downloadUrl).let { url ->
      "${
        item.checksums.firstOrNull()?.value?.substring(0..8)
      }-$url"
    })
  }

  private suspend fun patchInstall(patches: InstallPatchSequence): PatchOutcome {
    // The total is the sum of the patch sizes, so patches of 10, 20 and 5 bytes give 35.
    progress.reset(
      ActionProgress.ProgressType.NORMAL,
      patches.patches.fold(0L) { a, b -> a + b.size },
      trl("Downloading…")
    )

    val downloadedPatches = mutableListOf<Pair<RemotePatchItem, File>>()
    for (p in patches.patches) {
      // Cancellation is checked only between patch downloads. Raising an error here escapes to
      // doFetchAndInstall's outer catch, not to the full-install fallback.
      if (progress.state.value.isCanceled) {
        errorResult("Canceled")
      }
      Logger.debug("Downloading $p")
      val downloadedFile = try {
        downloadItem(DownloadableRemotePatchItem(p), progress)
      } catch (t: Throwable) {
        Logger.warn(t, "Downloading $p failed: ${t.message}")
        // The first failed download stops the loop, and the patches already fetched are not
        // applied.
        return PatchOutcome.FAILED_DOWNLOAD
      }
      downloadedPatches.add(p to downloadedFile)
    }

    Logger.info("All patches were downloaded")
    progress.reset(ActionProgress.ProgressType.INDETERMINATE, 1, trl("Installing…"), false)

    try {
      // The patches are applied on top of baseItem in sequence order, each paired with its
      // downloaded file.
      ApplicationPackagePatcher(
        patches.baseItem,
        downloadedPatches,
        targetDirectory,
        activationHandlers
      ).execute()
    } catch (t: Throwable) {
      Logger.error(t, "Failed to apply patch: ${t.message}")
      return PatchOutcome.FAILED
    }
    return PatchOutcome.SUCCEEDED
  }

  private fun prepareTargetDirectory() {
    val myTargetDirectory = targetDirectory
    val deleted = try {
      // deleteRecursively returns true when the directory does not exist, so a first install
      // passes this check.
      myTargetDirectory.deleteRecursively()
    } catch (t: Throwable) {
      Logger.info(t, "Unable to delete version folder: $myTargetDirectory ${t.message}")
      errorResult("Unable to delete version folder: $myTargetDirectory", t)
    }
    if (!deleted) {
      errorResult("Unable to delete version folder: $myTargetDirectory")
    }

    // The result of mkdirs is ignored, and existence is checked instead, so a directory that
    // already exists still passes.
    myTargetDirectory.mkdirs()
    if (!myTargetDirectory.exists()) {
      Logger.info("Unable to create version folder: $myTargetDirectory")
      errorResult("Unable to create version folder: $myTargetDirectory")
    }
  }

  private suspend fun downloadItem(item: DownloadableItem, myProgress: ActionProgress): File {
    val url = item.downloadUrl
    Logger.info("ApplicationInstallerAction: will install application $item")
    // Gets an authorization header from the account manager when the item requires one.
    val authorization = item.getAuthHeaderIfRequired(accountManager)
    val downloadedFile = uniqueDownloadFilename(item)
    when (val result = downloadManager.fileDownloader.getFile(
      url,
      downloadedFile,
      item.downloadSize,
      myProgress,
      authorization
    )) {
      is DownloadResult.Downloaded -> {
        try {
          ApplicationPackageVerifier.verify(item as RemoteSignatureItem, downloadedFile)
        } catch (t: Throwable) {
          // A file that fails verification is deleted, so it does not stay under its
          // checksum-prefixed name for a later attempt.
          downloadedFile.delete()
          errorResult("Verification error: ${t.message}", t)
        }
        return downloadedFile
      }

      else -> {
        // A cancel is reported separately from a failure, and a failure with no error message
        // becomes Unknown download error.
        if (myProgress.state.value.isCanceled)
          errorResult("Download cancelled")
        errorResult((result as? DownloadResult.Failed)?.error ?: "Unknown download error")
      }
    }
  }
}
