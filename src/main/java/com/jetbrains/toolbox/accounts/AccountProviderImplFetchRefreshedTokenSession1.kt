/*
 * Looks up the DownloadSession held in a coroutine scope's context and returns it unchanged.
 */
package com.jetbrains.toolbox.accounts

import com.jetbrains.toolbox.DownloadSession
import com.jetbrains.toolbox.session
import kotlinx.coroutines.CoroutineScope

private class AccountProviderImplFetchRefreshedTokenSession1 {
  suspend operator fun invoke(scope: CoroutineScope): DownloadSession {
    return scope.coroutineContext.session
  }
}
