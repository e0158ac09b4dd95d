package com.jetbrains.toolbox.accounts

/**
 * Ignores the previous value and stamps the captured account with the current epoch seconds and
 * zero.
 */
private class AccountProviderImplGetToken31(private val accountProvider: AccountProviderImpl, private val account: Account) : Function1<Account?, Account?> {
  override fun invoke(it: Account?): Account? {
    return accountProvider.updateAccountTimestamp(account, accountProvider.clock.now().epochSeconds, 0L)
  }
}
