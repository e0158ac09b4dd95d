/*
 * Fills the local-projects FUS fields from a list of local projects. It counts all projects, the
 * projects with any VCS entry whose repo provider is Space, the favorites, and the projects with a
 * light or dark custom icon. The hidden count is not taken from this list but from the owner's
 * current settings.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.RepoType
import com.jetbrains.toolbox.datamodel.project.LocalProject
import com.jetbrains.toolbox.fus.FusFieldDescriptions

class LocalProjectsStatusLambda(
    private val localProjects: List<LocalProject>,
    private val owner: JetBrainsAnalyticsImpl
) : (FusFieldDescriptions.LocalProjects) -> Unit {
    override fun invoke(projects: FusFieldDescriptions.LocalProjects) {
        projects.all = localProjects.size
        projects.space =
                localProjects.count { project -> project.vcsInfo.any { it.repoProvider?.type == RepoType.Space } }
        projects.favorites = localProjects.count { it.favorite }
        projects.hidden = owner.settingsManager.settings.value.hiddenProjects.size
        projects.withCustomIcon = localProjects.count { it.lightIconId != null || it.darkIconId != null }
    }
}
