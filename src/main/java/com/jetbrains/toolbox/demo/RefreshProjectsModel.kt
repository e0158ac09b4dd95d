/*
 * A suspending callback that refreshes the project model with the projects-tab-opened reason; the
 * given scope is not used.
 */
package com.jetbrains.toolbox.demo

import com.jetbrains.toolbox.datamodel.project.ProjectSourceUpdateReason
import kotlinx.coroutines.CoroutineScope

class RefreshProjectsModel(private val toolboxUi: ToolboxUi) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        toolboxUi.projectManager.refreshModel(ProjectSourceUpdateReason.PROJECTS_TAB_OPENED)
    }
}
