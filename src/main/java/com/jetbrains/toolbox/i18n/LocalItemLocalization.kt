/*
 * Localizes each of the latest local items in turn, with one progress per item. An item is
 * localized only if subscribing it to pending actions returns a job.
 */
package com.jetbrains.toolbox.i18n

import com.jetbrains.toolbox.ActionProgress
import com.jetbrains.toolbox.datamodel.SelfSettings
import org.tinylog.kotlin.Logger

internal suspend fun LocalizationApplicationHandler.localizeLatestItems(settings: SelfSettings) {
    getLatestLocalItems().forEach { item ->
        val actionProgress = progressManager.createProgress(trl("Localizing…"), ActionProgress.ProgressType.NORMAL, true)

        actionProgress.use {
            val activeJob = pendingActions.subscribe(item, actionProgress)
            // A null job means the item could not be subscribed, so it is logged and skipped.
            if (activeJob == null) {
                Logger.warn("Can not apply localization to $item")
            } else {
                applyLocalization(item, actionProgress)
            }
        }
    }
}
