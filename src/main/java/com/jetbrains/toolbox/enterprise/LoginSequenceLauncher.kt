package com.jetbrains.toolbox.enterprise

import com.jetbrains.toolbox.accounts.AuthConfiguration
import com.jetbrains.toolbox.datamodel.OAuth2Token
import com.jetbrains.toolbox.manager.DownloadManager
import kotlinx.coroutines.CoroutineScope

/**
 * Suspend lambda object that captures the token, config and managers so the login sequence can be
 * launched later in a coroutine scope.
 */
internal class LoginSequenceLauncher(
   private val token: OAuth2Token,
   private val config: AuthConfiguration,
   private val downloadManager: DownloadManager,
   private val provider: ToolboxEnterpriseAccountProviderImpl,
) : suspend (CoroutineScope) -> Unit {
   override suspend operator fun invoke(scope: CoroutineScope) {
      // The scope argument is ignored; all work is delegated to the provider's doLoginSequence
      // with the captured values.
      this.provider.doLoginSequence(
         this.downloadManager,
         this.token,
         this.config,
      )
   }
}
