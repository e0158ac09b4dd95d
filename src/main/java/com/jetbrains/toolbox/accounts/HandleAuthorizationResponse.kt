/*
 * Completes a browser login: it trades the redirect's authorization code for a token and passes
 * the token to the provider. Any failure cancels the pending login and is logged, and only an
 * explicit rejection also shows the user an error.
 */
package com.jetbrains.toolbox.accounts

import com.jetbrains.toolbox.accounts.oauth.OAuth2Client
import com.jetbrains.toolbox.accounts.oauth.OAuth2Response
import com.jetbrains.toolbox.datamodel.OAuth2Token
import org.tinylog.kotlin.Logger

internal class HandleAuthorizationResponse(private val client: OAuth2Client, private val response: OAuth2Response, private val accountProvider: AccountProviderImpl<*, *>) {
  /**
   * Returns true only when the code exchange and handling both succeed; any failure cancels the
   * login.
   */
  suspend operator fun invoke(): Boolean {
    var loggedIn: Boolean
    try {
      // Exchanges the authorization response for a token; the token is handled only if this
      // succeeds.
      val token: OAuth2Token = client.fetchFromCode(response)
      // handle runs only after the exchange succeeds, so an exception from either step leads to
      // the same cancellation.
      accountProvider.handle(token, client.authConfiguration)
      loggedIn = true
    } catch (rejection: AuthorizationRejectionException) {
      // Login is cancelled before the user is notified.
      accountProvider.cancelLogin()
      accountProvider.notifications.showErrorMessage(accountProvider.i18n.tr("The authorization request was rejected, see logs for more details"))
      // The base URL may be null, so the log names a placeholder host instead.
      val rejectedHost: String = client.baseUrl ?: "an unknown host"
      Logger.warn(rejection, "The authorization request to $rejectedHost was rejected")
      loggedIn = false
    } catch (error: Throwable) {
      accountProvider.cancelLogin()
      val failedHost: String = client.baseUrl ?: "an unknown host"
      Logger.error(error, "Failed to log in to $failedHost due to an unhandled error")
      loggedIn = false
    }
    return loggedIn
  }
}
