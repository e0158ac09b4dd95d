package com.jetbrains.toolbox.feed

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Description page of a tool or service: HTML text and extra links.
 */
@Serializable
data class ProductOverview(
    @SerialName("html_description")
    val htmlDescription: String = "",
    @SerialName("additional_links")
    val additionalLinks: List<ProductOverviewAdditionalLink>? = null,
)
