/*
 * Aggregates the account providers and one shared auth-event stream, and also serves as a protocol
 * handler and coroutine scope.
 */
package com.jetbrains.toolbox.accounts

import com.jetbrains.toolbox.ProtocolHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.SharedFlow

interface AccountManager : ProtocolHandler, CoroutineScope {

    val providers: List<AccountProvider<Account, SecureAccountToken>>
    val authEvent: SharedFlow<AuthEvent>
}
