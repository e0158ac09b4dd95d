/*
 * Serialized as the "remote-project" variant of Project.
 */
package com.jetbrains.toolbox.datamodel.project

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A project hosted on a remote service (a Space repository), cloned from [remoteUrl].
 */
@Serializable
@SerialName("remote-project")
data class RemoteProject(
    override val name: String,
    override val displayPath: String,
    val remoteUrl: String,
    val domain: String,
) : Project() {
    /**
     * The key depends on the remote URL alone, so two entries with the same URL count as one
     * project whatever their name or path.
     */
    override fun key(): String = "remote-project-$remoteUrl"
}
