package com.jetbrains.toolbox.datamodel

import kotlinx.serialization.Serializable

/**
 * Per-project marks: favorite, the time it was hidden ("" when visible) and its default tool.
 */
@Serializable
data class ProjectSettings(
    val favorite: Boolean = false,
    val hidden: String = "",
    val open: ApplicationIdAndChannel? = null,
)
