package com.jetbrains.toolbox.datamodel

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Updates of the app itself: whether to look for them, install them without asking, and which
 * quality to take.
 */
@Serializable
data class UpdateSettings(
    val enabled: Boolean = true,
    @SerialName("install_automatically")
    val installAutomatically: Boolean = true,
    val filter: UpdateFilter = UpdateFilter(),
)
