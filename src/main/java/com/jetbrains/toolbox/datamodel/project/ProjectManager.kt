/*
 * Exposes the current projects model as a state flow and refreshes it on request.
 */
package com.jetbrains.toolbox.datamodel.project

import kotlinx.coroutines.flow.StateFlow

interface ProjectManager {
    val state: StateFlow<ProjectsModel>

    suspend fun refreshModel(reason: ProjectSourceUpdateReason)
}
