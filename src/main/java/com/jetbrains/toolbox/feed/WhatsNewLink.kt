/*
 * Serializable pair of a link URL and its display text.
 */
package com.jetbrains.toolbox.feed

import kotlinx.serialization.Serializable

@Serializable
public data class WhatsNewLink(
    val url: String,
    val text: String
)
