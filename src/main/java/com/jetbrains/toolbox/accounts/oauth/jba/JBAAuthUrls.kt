package com.jetbrains.toolbox.accounts.oauth.jba

/**
 * Contains URLs for authentication:
 * [authUrl] - the URL to start authentication with
 * [tokenUrl] - the URL to use to get tokens (both refresh and access) and refresh access tokens with
 * [manualRedirectUri] - the redirect URI to use to finish manual login flow
 */
data class JBAAuthUrls(
  val authUrl: String,
  val tokenUrl: String,
  val manualRedirectUri: String = JBAConstants.MANUAL_REDIRECT_URI,
  val redirectUri: String = JBAConstants.REDIRECT_URI,
) {
  constructor(
    baseUrl: String,
    manualRedirectUri: String = JBAConstants.MANUAL_REDIRECT_URI,
    redirectUri: String = JBAConstants.REDIRECT_URI,
  ) : this(
    "$baseUrl/oauth2/auth",
    "$baseUrl/oauth2/token",
    manualRedirectUri,
    redirectUri,
  )
}
