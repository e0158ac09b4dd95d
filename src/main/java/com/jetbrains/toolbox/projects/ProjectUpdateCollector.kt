/*
 * Asks the manager to update all projects, with a fixed reason, whenever the source's project list
 * changes.
 */
package com.jetbrains.toolbox.projects

import com.jetbrains.toolbox.datamodel.project.Project
import com.jetbrains.toolbox.datamodel.project.ProjectsUpdateReason
import kotlinx.coroutines.flow.collectLatest

internal class ProjectUpdateCollector(
    private val source: ProjectSource<out Project>,
    private val manager: ProjectManagerImpl,
    private val reason: ProjectsUpdateReason,
) {

    suspend fun run() {
        // collectLatest cancels an update still running when a newer list arrives.
        source.projects.collectLatest {
            manager.updateProjects(reason)
        }
    }
}
