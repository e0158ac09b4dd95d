/*
 * Minimal token contract that providers use to authorize requests and decide when to refresh.
 */
package com.jetbrains.toolbox.accounts

/**
 * A token kept in the keychain for one account.
 */
interface SecureAccountToken {
    val refreshToken: String

    /**
     * The whole value of an Authorization header, e.g. "Bearer abc".
     */
    val authorizationHeader: String

    fun isExpiredOrAlmostExpired(): Boolean
}
