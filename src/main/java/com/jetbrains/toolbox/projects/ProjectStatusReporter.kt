/*
 * Collects projects models and forwards each one to the manager's statistics manager for status
 * reporting.
 */
package com.jetbrains.toolbox.projects

import com.jetbrains.toolbox.datamodel.project.ProjectsModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.isActive

internal class ProjectStatusReporter(
    private val scope: CoroutineScope,
    private val manager: ProjectManagerImpl,
) : FlowCollector<ProjectsModel> {

    override suspend fun emit(projectsModel: ProjectsModel) {
        // Models that arrive after the scope is cancelled are dropped without being reported.
        if (!scope.coroutineContext.isActive) return
        manager.statisticsManager.reportProjectStatuses(projectsModel)
    }
}
