package compose.views

import com.jetbrains.toolbox.ApplicationManager
import com.jetbrains.toolbox.ModelUpdateReason

suspend fun refreshApplicationsList(applicationManager: ApplicationManager) {
    // Only schedules the refresh; the list is not updated when this returns.
    applicationManager.scheduleApplicationsListRefresh(ModelUpdateReason.USER_REQUEST)
}
