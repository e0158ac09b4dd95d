/*
 * Stores both tokens in one serializable value. The refresh token and expiry come from the OAuth
 * token, while the id_token goes into request headers.
 */
package com.jetbrains.toolbox.accounts

import com.jetbrains.toolbox.datamodel.OAuth2Token
import kotlinx.serialization.Serializable

/**
 * The OAuth token of a JetBrains Account with its OpenID Connect id_token (a 3-part JWT); requests
 * for JetBrains Account resources carry the id_token (feeds name it as their token type).
 */
@Serializable
class JetBrainsAccountSecureToken(val token: OAuth2Token, val idToken: String) : SecureAccountToken {
    override val refreshToken: String get() = token.refreshToken

    /**
     * The id_token, not the OAuth access token, goes after "Bearer".
     */
    override val authorizationHeader: String get() = "Bearer $idToken"

    override fun isExpiredOrAlmostExpired(): Boolean = token.isExpiredOrAlmostExpired()
}
