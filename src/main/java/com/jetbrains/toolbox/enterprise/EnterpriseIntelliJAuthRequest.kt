/*
 * Holds a token with the callback URL and token for an IntelliJ auth request.
 */
package com.jetbrains.toolbox.enterprise

data class EnterpriseIntelliJAuthRequest(
  val token: String,
  val callbackUrl : String,
  val callbackToken : String,
)
