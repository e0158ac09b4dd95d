/*
 * Wraps a list of accounts, empty by default, and is serialized through AccountsJsonSerializer
 * instead of generated serialization.
 */
package com.jetbrains.toolbox.accounts

import kotlinx.serialization.Serializable

@Serializable(
   with = AccountsJsonSerializer::class
)
public class AccountsJson(accounts: List<Account> = emptyList()) {
   public val accounts: List<Account>

   init {
      this.accounts = accounts;
   }
}
