/*
 * Serializable holder of used names, stored under the key used_names.
 */
package com.jetbrains.toolbox.datamodel

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class CustomNamesModel(
    @SerialName("used_names")
    private val usedNames: List<String> = emptyList()
)
