/*
 * Holds the local and remote project lists, with equality and hashing based on both lists.
 */
package com.jetbrains.toolbox.datamodel.project

import kotlinx.serialization.Serializable

@Serializable
class ProjectsModel(val localProjects: List<LocalProject> = emptyList(), val remoteProjects: List<RemoteProject> = emptyList()) {
    /**
     * Returns a new list with local projects first, followed by remote ones.
     */
    fun all(): List<Project> = localProjects + remoteProjects

    override fun toString(): String = "ProjectsModel(localProjects=$localProjects, remoteProjects=$remoteProjects)"

    override fun hashCode(): Int {
        var result = localProjects.hashCode()
        // Combines the two list hashes; for example, a local hash of 2 and a remote hash of 5 give
        // 2*31+5 = 67.
        result = result * 31 + remoteProjects.hashCode()
        return result
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ProjectsModel) return false
        if (localProjects != other.localProjects) return false
        if (remoteProjects != other.remoteProjects) return false
        return true
    }
}
