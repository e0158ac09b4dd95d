/*
 * Swaps in a new login: it logs out any currently active account first, then starts login with the
 * stored auth configuration, passes the token to the provider and finally refreshes if needed.
 */
package com.jetbrains.toolbox.enterprise

import com.jetbrains.toolbox.accounts.AuthConfiguration
import com.jetbrains.toolbox.datamodel.OAuth2Token
import kotlinx.coroutines.CoroutineScope

internal class DoLoginSequence(
   private val provider: ToolboxEnterpriseAccountProviderImpl,
   private val authConfig: AuthConfiguration,
   private val token: OAuth2Token,
) : suspend (CoroutineScope) -> Unit {
   override suspend operator fun invoke(scope: CoroutineScope) {
      val currentAccount = this.provider.activeAccount.value
      // With no active account, as on a first login, the logout step is skipped.
      if (currentAccount != null) {
         this.provider.logout(currentAccount.id)
      }

      this.provider.initiateLogin(this.authConfig)
      this.provider.handle(this.token, this.authConfig)
      this.provider.refreshIfNeeded()
   }
}
