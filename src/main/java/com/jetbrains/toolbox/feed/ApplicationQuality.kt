/*
 * Serializable quality level in which description and name default to empty, while order_value has
 * no default and must be present in the input.
 */
package com.jetbrains.toolbox.feed

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ApplicationQuality(
    val description: String = "",
    val name: String = "",
    @SerialName("order_value")
    val order: Int,
)
