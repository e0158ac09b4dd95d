package com.jetbrains.toolbox.accounts

/**
 * Same update as the get-token path: current epoch seconds, with zero as the third argument.
 */
private class AccountProviderImplRefreshIfNeeded32(private val accountProvider: AccountProviderImpl, private val account: Account) : Function1<Account?, Account?> {
  override fun invoke(it: Account?): Account? {
    return accountProvider.updateAccountTimestamp(account, accountProvider.clock.now().epochSeconds, 0L)
  }
}
