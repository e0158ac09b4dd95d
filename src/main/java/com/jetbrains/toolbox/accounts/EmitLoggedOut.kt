/*
 * Sends a LoggedOut event for a captured account on its provider's auth event flow.
 */
package com.jetbrains.toolbox.accounts

internal class EmitLoggedOut(private val account: Account?, private val accountProvider: AccountProviderImpl<*, *>) {
  /**
   * Emits a logout event only when there was an account; a null account emits nothing.
   */
  suspend operator fun invoke() {
    if (account != null) {
      accountProvider._authEvent.emit(AuthEvent.LoggedOut(accountProvider, account));
    }
  }
}
