package com.jetbrains.toolbox.feed

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Where an IntelliJ product keeps a config: its directory name and recent-projects file.
 */
@Serializable
data class IntelliJConfiguration(
    val directory: String = "",
    @SerialName("recent_projects_filename")
    val recentProjectsFilename: String = "recentProjects.xml",
    @SerialName("show_single_project")
    val showSingleProject: Boolean = false,
)
