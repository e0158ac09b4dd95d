/*
 * Requests a projects update from the manager when a settings change alters the projects section.
 */
package com.jetbrains.toolbox.projects

import com.jetbrains.toolbox.datamodel.SelfSettings
import com.jetbrains.toolbox.datamodel.project.ProjectsUpdateReason

internal class ProjectSettingsChangeHandler(
    private val manager: ProjectManagerImpl,
) {

    suspend fun onSettingsChange(oldSettings: SelfSettings, newSettings: SelfSettings) {
        // Uses equality, so a change elsewhere in the settings triggers nothing.
        if (oldSettings.projects != newSettings.projects) {
            manager.updateProjects(ProjectsUpdateReason.PROJECTS_SETTINGS_CHANGED)
        }
    }
}
