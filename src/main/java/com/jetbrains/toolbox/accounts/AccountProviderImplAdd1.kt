/*
 * Ignores its argument and always returns the captured account, which may be null.
 */
package com.jetbrains.toolbox.accounts

private class AccountProviderImplAdd1(private val account: Account?) : Function1<Account?, Account?> {
  override fun invoke(it: Account?): Account? {
    return account
  }
}
