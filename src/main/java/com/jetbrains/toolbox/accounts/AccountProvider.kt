/*
 * Contract for a provider that holds its accounts in a state flow, hands out tokens by account id,
 * emits auth events and runs work in its own scope.
 */
package com.jetbrains.toolbox.accounts

import com.jetbrains.toolbox.ProtocolHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Manages [Account]s and provides their [SecureAccountToken]s.
 */
interface AccountProvider<out A : Account, out SAT : SecureAccountToken> : ProtocolHandler, CoroutineScope {

    /**
     * A custom ID for this provider.
     */
    val id: String

    val displayName: String

    val accounts: StateFlow<List<A>>

    val authEvent: SharedFlow<AuthEvent>

    /**
     * Declared to throw when the account must log in again or the network is unreachable; a null
     * token is also allowed.
     */
    @Throws(LoginRequiredException::class, NetworkConnectivityException::class)
    suspend fun getToken(accountId: String): SAT?

    suspend fun refreshIfNeeded()

    suspend fun logout(accountId: String)

    /**
     * Loads the given accounts into this provider.
     */
    fun tryLoadAccounts(loadedAccounts: List<@UnsafeVariance Account>)

    val authState: StateFlow<String?>
    fun cancelLogin()
    fun launchWithSession(block: suspend CoroutineScope.() -> Unit): Job

    /**
     * Searches only the current snapshot of accounts and returns null when no account has that id.
     */
    fun getAccount(id: String): A? = accounts.value.firstOrNull { it.id == id }

    fun providerName(): String = "Toolbox: $id"
}
