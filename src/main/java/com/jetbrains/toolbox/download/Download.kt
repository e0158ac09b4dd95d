package com.jetbrains.toolbox.download

import com.jetbrains.toolbox.accounts.AccountManager
import com.jetbrains.toolbox.accounts.SecureAccountToken
import com.jetbrains.toolbox.accounts.enterprise
import com.jetbrains.toolbox.accounts.jba
import com.jetbrains.toolbox.errorResult
import com.jetbrains.toolbox.feed.Authenticator
import com.jetbrains.toolbox.feed.logic.DownloadableItem

/**
 * Picks the token by source, then tokenType. Any combination not listed throws rather than
 * returning null.
 */
suspend fun Authenticator.getTokenOrThrow(accountManager: AccountManager): SecureAccountToken {
    return when (source) {
        "jetbrains_account" ->
            when (tokenType) {
                "id_token" -> {
                    val jba = accountManager.jba.activeAccount.value
                        ?: throw RuntimeException("No active JetBrains account")
                    accountManager.jba.getToken(jba.id)
                }

                else -> error("Unsupported tokenType $tokenType")
            }

        "enterprise" ->
            when (tokenType) {
                "access_token" -> {
                    val enterpriseProvider = accountManager.enterprise
                    // Takes the first enterprise account in the list, not one marked active. An
                    // empty list throws.
                    val enterpriseAccount = enterpriseProvider.accounts.value.firstOrNull()
                        ?: throw RuntimeException("No active account")
                    enterpriseProvider.getToken(enterpriseAccount.id)
                }

                else -> error("Unsupported tokenType $tokenType")
            }

        else -> throw RuntimeException("Unexpected Authenticator: $this")
    }
}

suspend fun Authenticator.getToken(accountManager: AccountManager): SecureAccountToken? {
    // Any failure, including an unsupported source or tokenType, becomes null here.
    return runCatching { getTokenOrThrow(accountManager) }.getOrNull()
}

/**
 * Try to get a token suitable for authorizing the download request.
 * @returns String value of AuthorizationHeader to set on the request, null if no authentication is required, or error if authentication is required but failed to obtain the access token
 */
suspend fun DownloadableItem.getAuthHeaderIfRequired(accountManager: AccountManager): String? {
    val auth = auth ?: return null
    // A missing token yields an error result, not null, so callers can tell "no auth needed" apart
    // from "auth failed".
    return auth.getToken(accountManager)?.authorizationHeader ?: errorResult("Failed to get authentication token for request")
}
