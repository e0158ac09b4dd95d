package com.jetbrains.toolbox.feed

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * IntelliJ-specific options of an install step or command.
 */
@Serializable
data class IntelliJOptions(
    @SerialName("vmoptions_environment_variable")
    val vmoptionsEnvironmentVariable: String? = null,
    @SerialName("dirs_to_copy")
    val dirsToCopy: List<String> = emptyList(),
    @SerialName("dirs_to_create")
    val dirsToCreate: List<String> = emptyList(),
    @SerialName("additional_vmoptions_content")
    val additionalVmoptionsContent: String? = null,
)
