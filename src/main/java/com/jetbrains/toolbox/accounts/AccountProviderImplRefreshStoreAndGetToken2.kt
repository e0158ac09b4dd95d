/*
 * Ignores its input and always returns the non-null refreshed account it holds.
 */
package com.jetbrains.toolbox.accounts

private class AccountProviderImplRefreshStoreAndGetToken2(private val refreshedAccount: Account) : Function1<Account?, Account?> {
  override fun invoke(it: Account?): Account? {
    return refreshedAccount
  }
}
