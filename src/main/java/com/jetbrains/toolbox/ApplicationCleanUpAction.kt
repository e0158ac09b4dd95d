/*
 * Uninstalls local builds except those whose install directory is listed as latest, handing each
 * removal to ApplicationRemoveBuildAction with the shared progress. Failures are caught per build
 * and collected so the remaining builds still get processed, then errorResult gets all of them
 * once at the end.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.feed.logic.getPresentableFullNameAndVersion
import java.io.File
import name.kropp.kotlinx.gettext.I18n
import org.tinylog.kotlin.Logger

class ApplicationCleanUpAction(private val items: List<LocalFeedItem>,
                               private val latestDirs: List<File>,
                               val onRemoveCallback: suspend (LocalFeedItem) -> Unit,
                               private val progress: ActionProgress,
                               private val i18n: I18n) {

  suspend fun start() {
    val errors = mutableListOf<Throwable>()
    // only remove non latest versions

    items.forEach { installedItem ->
      if (latestDirs.contains(File(installedItem.installDir))) {
        Logger.info("Will not remove ${installedItem.feedItem.getPresentableFullNameAndVersion()}. It is the active build or it is stored for instant rollback.")
      } else {
        Logger.info("Uninstalling $installedItem")

        try {
          ApplicationRemoveBuildAction(installedItem, { onRemoveCallback(installedItem) }, progress).start()
        } catch (throwable: Throwable) {
          Logger.warn("Unable to remove${installedItem.installDir}${throwable.message}")
          errors.add(throwable)
        }
      }
    }

    if (errors.isNotEmpty())
      errorResult(errors)
  }
}
