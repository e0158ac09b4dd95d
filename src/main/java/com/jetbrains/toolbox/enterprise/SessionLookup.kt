/*
 * Gets the download session from the given scope's coroutine context through the session extension
 * property.
 */
package com.jetbrains.toolbox.enterprise

import com.jetbrains.toolbox.DownloadSession
import com.jetbrains.toolbox.session
import kotlinx.coroutines.CoroutineScope

internal class SessionLookup {
   suspend operator fun invoke(scope: CoroutineScope): DownloadSession {
      return scope.coroutineContext.session;
   }
}
