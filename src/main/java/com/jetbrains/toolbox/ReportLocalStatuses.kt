/*
 * For each model, logs performance statistics and then reports the statuses of the model's local
 * entries.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.ApplicationManagerModel

internal class ReportLocalStatuses(private val manager: ApplicationManagerImpl) {
    suspend fun onModel(model: ApplicationManagerModel) {
        manager.statisticsManager.logPerformance()
        manager.statisticsManager.reportToolStatuses(model.localEntries)
    }
}
