package com.jetbrains.toolbox.feed

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Release notes of a build: HTML body and an optional link to the full notes.
 */
@Serializable
data class WhatsNew(
    @SerialName("full_html")
    val fullHtml: String? = null,
    val link: WhatsNewLink? = null,
)
