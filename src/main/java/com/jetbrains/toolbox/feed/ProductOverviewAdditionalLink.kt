package com.jetbrains.toolbox.feed

import kotlinx.serialization.Serializable

/**
 * A link of a product overview; type picks its icon ("whatsnew", "docs", ...).
 */
@Serializable
data class ProductOverviewAdditionalLink(
    val type: String = "",
    val name: String,
    val link: String,
)
