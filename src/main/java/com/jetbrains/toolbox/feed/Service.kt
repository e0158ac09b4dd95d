/*
 * Models a feed service decoded from JSON with kotlinx.serialization.
 */
package com.jetbrains.toolbox.feed

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only id is required; any other absent key falls back to its default.
 */
@Serializable
data class Service(
    val id: String,
    val name: String = "",
    val description: String = "",
    @SerialName("icon_url")
    val icon: DataUrl? = null,
    @SerialName("product_overview")
    val productOverview: ProductOverview = ProductOverview()
)
