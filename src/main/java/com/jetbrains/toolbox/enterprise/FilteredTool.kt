/*
 * Serializable pairing of an application type with a build number; kotlinx serialization needs
 * serializers for both property types.
 */
package com.jetbrains.toolbox.enterprise

import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.feed.ApplicationType
import kotlinx.serialization.Serializable

@Serializable
data class FilteredTool(
    val appType: ApplicationType,
    val build: BuildNumber,
)
