/*
 * Removes the Toolbox's own installed feed items one at a time. A visible overall progress
 * advances one step per item, and each removal gets its own hidden progress. A failed removal is
 * logged and skipped so the rest still run.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.i18n.trl

import org.tinylog.kotlin.Logger

internal class RemoveSelfItems(private val updateManager: UpdateManagerImpl) : suspend (List<LocalFeedItem>) -> Unit {
  override suspend fun invoke(items: List<LocalFeedItem>) {
    val itemsToRemove = items.filter { it.feedItem.applicationType == WellKnownApplications.toolbox }
    Logger.info("Removing installed self-feed items: ${itemsToRemove.size}")
    // Returning here means no progress is created when nothing matches.
    if(itemsToRemove.isEmpty()) return

    val apm = updateManager.progressManager.createProgress(trl("Removing…"), ActionProgress.ProgressType.NORMAL)
    apm.totalSteps(itemsToRemove.size)

    for(item in itemsToRemove) {
      val itemProgress = updateManager.progressManager.createProgress(trl(item.feedItem.build.toString()), ActionProgress.ProgressType.HIDDEN)
      try {
        updateManager.locals.removeBuild(
          item,
          itemProgress
        )
      } catch (e: Throwable) {
        Logger.info(e, "Failed to remove self item: $item")
      }

      // Reached even after a failure because the catch takes any Throwable, so every item progress
      // is closed.
      itemProgress.close()
      apm.advance(1)
    }

    apm.close()
  }
}
