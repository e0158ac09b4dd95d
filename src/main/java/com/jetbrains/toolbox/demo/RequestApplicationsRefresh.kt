/*
 * A suspending callback that schedules an application list refresh marked as a user request; the
 * passed scope goes unused.
 */
package com.jetbrains.toolbox.demo

import com.jetbrains.toolbox.ApplicationManager
import com.jetbrains.toolbox.ModelUpdateReason
import kotlinx.coroutines.CoroutineScope

class RequestApplicationsRefresh(private val applicationManager: ApplicationManager) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        applicationManager.scheduleApplicationsListRefresh(ModelUpdateReason.USER_REQUEST)
    }
}
