/*
 * Serializable pair of an optional hive and active build, with the build stored under the JSON key
 * active_build.
 */
package com.jetbrains.toolbox.datamodel

import com.jetbrains.toolbox.BuildNumber
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ReSharperChannelSettings (
    var hive: String? = null,
    @SerialName("active_build")
    var activeBuild: BuildNumber? = null
)
