/*
 * Generic OAuth token holder for providers without an id_token. Both the header and the expiry
 * check come from the wrapped token, and refreshes are merged through updateFrom.
 */
package com.jetbrains.toolbox.accounts

import com.jetbrains.toolbox.datamodel.OAuth2Token
import java.time.Instant
import kotlinx.serialization.Serializable

/**
 * expiresIn of the wrapped token is an absolute epoch second (see AccountProviderImpl).
 */
@Serializable
class OAuthSecureToken(val token: OAuth2Token) : SecureAccountToken {
    override val refreshToken: String get() = token.refreshToken

    /**
     * Uses the token's own type: "Bearer" with access token "abc" gives "Bearer abc".
     */
    override val authorizationHeader: String get() = token.authorizationHeader()

    override fun isExpiredOrAlmostExpired(): Boolean = token.isExpiredOrAlmostExpired()

    /**
     * A refresh reply may leave out the refresh token; the stored one is kept then.
     */
    fun updateFrom(newToken: OAuth2Token): OAuthSecureToken =
        OAuthSecureToken(newToken.copy(refreshToken = newToken.refreshToken.ifBlank { token.refreshToken }))
}

/**
 * An empty token type gives the bare access token.
 */
internal fun OAuth2Token.authorizationHeader(): String =
    if (tokenType.isBlank()) accessToken else "$tokenType $accessToken"

/**
 * True when the access token lapses within the next minute.
 */
internal fun OAuth2Token.isExpiredOrAlmostExpired(): Boolean {
    // Without an expiry the token is never treated as expired.
    val expiresAt = expiresIn ?: return false
    // An expiry 30 seconds away gives 30 < 60, which is true, so the token is refreshed early. An
    // expiry 120 seconds away gives false.
    return expiresAt - Instant.now().epochSecond < 60
}
