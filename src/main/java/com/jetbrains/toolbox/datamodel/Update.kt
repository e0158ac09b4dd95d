package com.jetbrains.toolbox.datamodel

import com.jetbrains.toolbox.BuildNumber
import kotlinx.serialization.Serializable

/**
 * Update offered to a running IDE: target build, its version and the steps to run.
 */
@Serializable
data class Update(
    val buildNumber: BuildNumber,
    val ide: String,
    val steps: List<String>? = null,
)
