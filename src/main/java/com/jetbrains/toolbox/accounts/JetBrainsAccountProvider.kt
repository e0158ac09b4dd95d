/*
 * JetBrains Account provider. It adds an active account, a browser login that can also be finished
 * from a pasted redirect, and switching between several logged-in accounts.
 */
package com.jetbrains.toolbox.accounts

import kotlinx.coroutines.flow.StateFlow

interface JetBrainsAccountProvider : AccountProvider<JetBrainsAccount, JetBrainsAccountSecureToken> {
    /**
     * The account named by the jba.active setting, if it is logged in.
     */
    val activeAccount: StateFlow<JetBrainsAccount?>

    /**
     * LoginRequiredException means the user must log in again. NetworkConnectivityException means
     * a later retry may succeed.
     */
    @Throws(LoginRequiredException::class, NetworkConnectivityException::class)
    override suspend fun getToken(accountId: String): JetBrainsAccountSecureToken

    /**
     * Starts a browser login; with [manual] the URL is only returned, for the user to open.
     */
    fun initiateLogin(manual: Boolean = false): String

    fun login()

    suspend fun reauthenticate()

    /**
     * Takes the account by its id.
     */
    suspend fun switchAccount(accountId: String)

    fun logout(account: JetBrainsAccount)

    /**
     * Finishes a login with the redirect that the user pasted; false when it was not accepted.
     */
    suspend fun tryHandleIDEToken(input: String): Boolean

    /**
     * The outcome arrives through the callback rather than as a return value.
     */
    fun authenticateWithToken(token: String, onResult: (Boolean) -> Unit)
}
