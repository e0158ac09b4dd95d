/*
 * Turns an authenticator into an invokable block that returns the Authorization header value, or
 * null when no token comes back.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.download.getToken
import com.jetbrains.toolbox.feed.Authenticator

internal class AuthenticationTokenBlock(
  private val authenticator: Authenticator,
  private val downloader: ApplicationFeedDownloader,
) {

  suspend operator fun invoke(): String? = authenticator.getToken(downloader.accountManager)?.authorizationHeader
}
