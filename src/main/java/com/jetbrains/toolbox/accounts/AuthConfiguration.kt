/*
 * Holds the endpoints, extra request parameters and PKCE settings for an OAuth2 flow; the defaults
 * name code_challenge and code_verifier, use S256 and send form-encoded bodies.
 */
package com.jetbrains.toolbox.accounts

data class AuthConfiguration(
  val authParams: Map<String, String>,
  val tokenParams: Map<String, String>,
  val authUrl: String,
  val redirectUrl: String? = null,
  val tokenUrl: String,
  val manual: Boolean = false,
  val baseUrl: String,
  val authHeader: String? = null,
  val codeChallengeParamName: String = "code_challenge",
  val codeChallengeMethod: String? = "S256",
  val verifierParamName: String = "code_verifier",
  val contentType: RefreshConfiguration.ContentType = RefreshConfiguration.ContentType.FORM_URL_ENCODED,
)
