package com.jetbrains.toolbox.feed

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Agreement a user must accept before the entry is installed.
 */
@Serializable
data class LicenseAgreement(
    @SerialName("full_html")
    val fullHtml: String = "",
)
