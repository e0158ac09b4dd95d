/*
 * Fills the remote-projects FUS fields, setting both the total and the Space count to the list
 * size, so three projects give 3 and 3.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.project.RemoteProject
import com.jetbrains.toolbox.fus.FusFieldDescriptions

class RemoteProjectsStatusLambda(
    private val remoteProjects: List<RemoteProject>,
) : (FusFieldDescriptions.Projects) -> Unit {
    override fun invoke(projects: FusFieldDescriptions.Projects) {
        projects.all = remoteProjects.size
        projects.space = remoteProjects.size
    }
}
