/*
 * Predicate that matches an account whose id equals the captured id string.
 */
package com.jetbrains.toolbox.accounts

private class AccountProviderImplUpdateAccount1(private val id: String) : Function1<Account, Boolean> {
  override fun invoke(it: Account): Boolean {
    return it.id == id
  }
}
