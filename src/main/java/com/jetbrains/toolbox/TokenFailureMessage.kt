/*
 * Builds the token-failure text, appending the causing exception's message after the fixed
 * sentence.
 */
package com.jetbrains.toolbox

internal class TokenFailureMessage(private val tokenException: Throwable) : () -> String {
  override fun invoke(): String {
    return "Failed to get JBA token to list secure feed. ${tokenException.message}"
  }
}
