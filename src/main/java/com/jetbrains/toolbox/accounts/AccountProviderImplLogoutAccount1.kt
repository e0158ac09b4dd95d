/*
 * Discards whatever account it receives and always returns null.
 */
package com.jetbrains.toolbox.accounts

private object AccountProviderImplLogoutAccount1 : Function1<Account?, Account?> {
  override fun invoke(it: Account?): Account? {
    return null
  }
}
