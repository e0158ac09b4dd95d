package com.jetbrains.toolbox.datamodel

import kotlinx.serialization.Serializable

/**
 * IntelliJ settings of an installed tool: its heap size (-Xmx), the feed default, and the data
 * location (null for the default one).
 */
@Serializable
data class IntelliJModel(
    val xmx: String? = null,
    val defaultXmx: String,
    val dataLocation: String? = null,
)
