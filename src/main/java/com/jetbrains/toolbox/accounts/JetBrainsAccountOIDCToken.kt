package com.jetbrains.toolbox.accounts

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The claims of a JetBrains Account id_token that the account is built from.
 */
@Serializable
data class JetBrainsAccountOIDCToken(
    @SerialName("sub") val userId: String,
    val email: String = "",
    @SerialName("preferred_username") val username: String = "",
    val name: String = "",
    @SerialName("emails") val allEmails: List<String> = emptyList(),
)
