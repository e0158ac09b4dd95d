/*
 * Maps proxy request paths under one prefix to a target repository URL, and fetches the
 * authorization value anew on each read.
 */
package com.jetbrains.toolbox.intellij

class PluginRepositoryHandler(
  val feedItemInfo: String,
  val targetUrl: String,
  private val authorizationHeaderValue: () -> String?,
  private val handlerPrefixNoSlashes: String,
) {
  val handlerPrefix = "/$handlerPrefixNoSlashes"

  val authToken: String? get() = authorizationHeaderValue()

  fun mapUrl(requestUrl: String?): String? {
    return requestUrl
      ?.trim('/')
      ?.replace(Regex("/+"), "/")
      ?.let { it.trimPrefixOrNull(handlerPrefixNoSlashes) }
      ?.let { requestRelativePath -> "${targetUrl.trimEnd('/')}/${requestRelativePath.trim('/')}" }
  }

  private fun String.trimPrefixOrNull(prefix: String): String? {
    return if (startsWith(prefix)) substring(prefix.length) else null
  }

  override fun toString(): String {
    return "PluginRepositoryHandler($feedItemInfo $targetUrl => $handlerPrefix)"
  }
}
