/*
 * Looks up a token by account id through the account manager and returns that token's header
 * string.
 */
package com.jetbrains.toolbox.i18n

import com.jetbrains.toolbox.accounts.AccountManager
import com.jetbrains.toolbox.accounts.jba

internal class AuthorizationProvider(
    private val accountManager: AccountManager
) {

    // Authorization header of the first JetBrains account.
    suspend fun authorization(): String {
        val jba = accountManager.jba
        // first() throws when the account list is empty.
        val account = accountManager.jba.accounts.value.first()
        val token = jba.getToken(account.id)
        return token.authorizationHeader
    }
}
