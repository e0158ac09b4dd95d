package com.jetbrains.toolbox.datamodel

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * OAuth 2 token response; [issuedAt] is when it was received (epoch milliseconds), the lifetimes
 * are in seconds.
 */
@Serializable
data class OAuth2Token(
    @SerialName("access_token")
    val accessToken: String,
    @SerialName("refresh_token")
    val refreshToken: String,
    @SerialName("token_type")
    val tokenType: String,
    @SerialName("expires_in")
    val expiresIn: Long? = null,
    @SerialName("issued_at")
    val issuedAt: Long? = null,
    @SerialName("refresh_expires_in")
    val refreshExpiresIn: Long? = null,
    // OpenID Connect identity of the user, sent by JetBrains Account
    @SerialName("id_token")
    val idToken: String? = null,
)
