/*
 * Repository location of a project, serialized with an optional provider.
 */
package com.jetbrains.toolbox.datamodel

import kotlinx.serialization.Serializable

/**
 * Remote repository of a project, with the service hosting it when known.
 */
@Serializable
data class VcsInfo(val remoteUrl: String, val repoProvider: RepoProvider? = null) {
    companion object {
        /**
         * Shared value for a project with no remote: an empty URL and no provider.
         */
        val NO_VCS = VcsInfo("")
    }
}
