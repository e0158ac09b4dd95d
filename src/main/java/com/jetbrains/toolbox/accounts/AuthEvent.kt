/*
 * Login and logout events for an account and its provider; a login also carries the
 * AuthConfiguration it used.
 */
package com.jetbrains.toolbox.accounts

sealed class AuthEvent(
  provider: AccountProvider<out Account, out SecureAccountToken>,
  val account: Account,
) {

  /**
   * The unchecked cast drops the out-projection, so callers can pass Account values back to the
   * provider.
   */
  @Suppress("UNCHECKED_CAST")
  val provider = provider as AccountProvider<Account, SecureAccountToken>

  class LoggedOut(provider: AccountProvider<out Account, out SecureAccountToken>, account: Account) :
    AuthEvent(provider, account)

  class LoggedIn(provider: AccountProvider<out Account, out SecureAccountToken>, account: Account, val config: AuthConfiguration) :
    AuthEvent(provider, account)
}
