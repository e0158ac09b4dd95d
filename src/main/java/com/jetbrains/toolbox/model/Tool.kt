/*
 * Copies a feed tool's descriptive fields into a serializable model type that carries no versions.
 */
package com.jetbrains.toolbox.model

import com.jetbrains.toolbox.feed.ApplicationType
import com.jetbrains.toolbox.feed.ProductOverview
import com.jetbrains.toolbox.feed.Vendor
import kotlinx.serialization.Serializable

/**
 * What is known about a tool apart from its versions: the feed tool without versions and patches.
 */
@Serializable
data class Tool(
    val applicationType: ApplicationType,
    val name: String,
    val vendor: Vendor? = null,
    val description: String,
    val homeUrl: String,
    val productOverview: ProductOverview? = null,
) {
    companion object {
        /**
         * Arguments are positional and follow the constructor order. Several of them are Strings,
         * so a reordered constructor would still compile but put values in the wrong fields.
         */
        fun of(tool: com.jetbrains.toolbox.feed.Tool): Tool =
            Tool(tool.applicationType, tool.name, tool.vendor, tool.description, tool.homeUrl, tool.productOverview)
    }
}
