package com.jetbrains.toolbox.interop.cef

import com.jetbrains.toolbox.ApplicationManagerImpl
import com.jetbrains.toolbox.ModelUpdateReason
import com.jetbrains.toolbox.Tab
import com.jetbrains.toolbox.datamodel.project.ProjectSourceUpdateReason
import com.jetbrains.toolbox.projects.ProjectManagerImpl
import compose.navigation.Navigator
import kotlinx.coroutines.CoroutineScope
import navigation.Screen
import org.tinylog.kotlin.Logger

/**
 * Refreshes the applications list when the window is shown, and the projects
 * when the Projects tab of the main screen is open.
 */
internal fun WindowOpenedHandler(
    applicationManager: ApplicationManagerImpl,
    navigator: Navigator,
    projectManager: ProjectManagerImpl,
): suspend CoroutineScope.() -> Unit = {
    Logger.info("Refreshing feed on window open")
    applicationManager.scheduleApplicationsListRefresh(ModelUpdateReason.WINDOW_SHOWN)

    if (navigator.mainPageTab == Tab.Projects && navigator.current.value == Screen.Main) {
        // Projects refresh only when both conditions hold: the Projects tab is selected and the
        // main screen is current. Another screen on top of main skips it. The applications refresh
        // above runs on every window open regardless.
        projectManager.refreshModel(ProjectSourceUpdateReason.PROJECTS_TAB_OPENED)
    }
}
