/*
 * Holds the random OAuth state and PKCE verifier. newCodeChallenge replaces the verifier before
 * hashing it, so codeVerifier must be read after that call to match the returned challenge.
 */
package com.jetbrains.toolbox.accounts.oauth.client

import com.jetbrains.toolbox.util.sha256
import org.tinylog.kotlin.Logger
import java.security.SecureRandom
import java.util.Base64
import java.util.UUID

class SecurityCodeProvider(codeVerifier: String = "", state: String = "") {
  var codeVerifier: String = codeVerifier
    private set

  var state: String = state
    private set

  fun newState() {
    Logger.debug("New OAuth state")
    state = generateState()
  }

  fun newCodeChallenge(): String {
    codeVerifier = generateCodeVerifier()
    val challengeBytes = sha256(codeVerifier.toByteArray())
    // A 32-byte hash encodes to 44 chars with one '='; trimming leaves 43.
    return Base64.getUrlEncoder().encodeToString(challengeBytes).trimEnd('=')
  }

  private fun generateState() = UUID.randomUUID().toString()

  /**
   * 64 random bytes encode to 86 unpadded base64url chars.
   */
  private fun generateCodeVerifier() =
    ByteArray(64).also {
      SecureRandom().nextBytes(it)
    }.let { Base64.getUrlEncoder().withoutPadding().encodeToString(it) }
}
