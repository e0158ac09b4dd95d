/*
 * Always returns its stored non-null account, whatever account it is passed.
 */
package com.jetbrains.toolbox.accounts

private class AccountProviderImplTryLoadAccounts21(private val account: Account) : Function1<Account?, Account?> {
  override fun invoke(it: Account?): Account? {
    return account
  }
}
