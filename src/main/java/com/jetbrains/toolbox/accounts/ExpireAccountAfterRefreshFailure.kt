/*
 * Builds the account value stored after a token refresh fails, through the provider's
 * updateAccountTimestamp.
 */
package com.jetbrains.toolbox.accounts

/**
 * Same update as the get-token path: current epoch seconds, with zero as the third argument.
 */
internal class ExpireAccountAfterRefreshFailure<A : Account>(private val accountProvider: AccountProviderImpl<A, *>, private val account: A) : Function1<A?, A?> {
  override fun invoke(it: A?): A? {
    return accountProvider.updateAccountTimestamp(account, accountProvider.clock.now().epochSeconds, 0L)
  }
}
