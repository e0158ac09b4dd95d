package com.jetbrains.toolbox.datamodel

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Represents Tools settings object
 */
@Serializable
data class ToolsSettings(
    @SerialName("update_all_automatically")
    val updateAllAutomatically: Boolean = false,
    @SerialName("restart_dock_when_updated")
    val restartDockWhenUpdated: Boolean = true,
    @SerialName("localize_tools")
    val localizeTools: Boolean = false,
    @SerialName("create_file_associations")
    val createFileAssociations: Boolean = true
)
