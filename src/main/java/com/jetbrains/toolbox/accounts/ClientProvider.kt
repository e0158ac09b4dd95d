/*
 * Builds an OAuth2 client for one authorization, taking its state and PKCE values from the shared
 * SecurityCodeProvider and passing them along with the clock and configuration.
 */
package com.jetbrains.toolbox.accounts

import com.jetbrains.toolbox.accounts.oauth.OAuth2Client
import com.jetbrains.toolbox.accounts.oauth.client.OAuth2ClientImpl
import com.jetbrains.toolbox.accounts.oauth.client.SecurityCodeProvider
import kotlinx.datetime.Clock

class ClientProvider(
  private val clock: Clock,
  private val securityCodeProvider: SecurityCodeProvider,
) {

  /**
   * state and codeVerifier are read only after newState() and newCodeChallenge() run on the shared
   * provider, so this order of calls should be kept when changing the method.
   */
  fun createClient(authConfiguration: AuthConfiguration): OAuth2Client {
    securityCodeProvider.newState()
    val state = securityCodeProvider.state
    val codeChallenge = securityCodeProvider.newCodeChallenge()
    val codeVerifier = securityCodeProvider.codeVerifier

    return OAuth2ClientImpl(
      state = state,
      codeVerifier = codeVerifier,
      codeChallenge = codeChallenge,
      clock = clock,
      authConfiguration = authConfiguration
    )
  }
}
