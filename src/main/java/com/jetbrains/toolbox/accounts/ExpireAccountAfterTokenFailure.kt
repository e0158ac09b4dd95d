/*
 * Because the argument is ignored, the stored value becomes a copy of the account captured at
 * construction.
 */
package com.jetbrains.toolbox.accounts

/**
 * Ignores the previous value and stamps the captured account with the current epoch seconds and
 * zero.
 */
internal class ExpireAccountAfterTokenFailure<A : Account>(private val accountProvider: AccountProviderImpl<A, *>, private val account: A) : Function1<A?, A?> {
  override fun invoke(it: A?): A? {
    return accountProvider.updateAccountTimestamp(account, accountProvider.clock.now().epochSeconds, 0L)
  }
}
