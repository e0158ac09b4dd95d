package com.jetbrains.toolbox.datamodel

import kotlinx.serialization.Serializable

/**
 * Order of the installed tools in the list: [local] entries first, then [manual] ones.
 */
@Serializable
data class OrderingSettings(
    val local: List<ApplicationIdAndChannel> = emptyList(),
    val manual: List<ApplicationIdAndChannel> = emptyList(),
)
