/*
 * Builds a PKCE authorization URL and exchanges the code from the redirect for a token. State,
 * verifier and challenge are fixed at construction, so fetchFromCode only passes if it runs on the
 * same instance that produced authUrl. fetchFromCode checks state, error fields and redirect
 * before tokenParams builds the request body. getToken then posts that body through
 * makeHttpRequest and turns the lifetime into an absolute expiry.
 */
package com.jetbrains.toolbox.accounts.oauth.client

import com.jetbrains.toolbox.DownloadResult
import com.jetbrains.toolbox.InvalidCodeException
import com.jetbrains.toolbox.accounts.AuthConfiguration
import com.jetbrains.toolbox.accounts.AuthorizationRejectionException
import com.jetbrains.toolbox.accounts.NetworkConnectivityException
import com.jetbrains.toolbox.accounts.RefreshConfiguration
import com.jetbrains.toolbox.accounts.oauth.OAuth2Client
import com.jetbrains.toolbox.accounts.oauth.OAuth2Response
import com.jetbrains.toolbox.datamodel.OAuth2Token
import com.jetbrains.toolbox.datamodel.asString
import com.jetbrains.toolbox.datamodel.jsonx
import com.jetbrains.toolbox.datamodel.parseJsonObject
import com.jetbrains.toolbox.errorResult
import com.jetbrains.toolbox.session
import java.net.URLEncoder
import kotlinx.datetime.Clock
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.decodeFromJsonElement
import org.tinylog.kotlin.Logger
import kotlin.coroutines.coroutineContext
import kotlin.text.Charsets

/**
 * Implements OAuth2 client functionality for a provider.
 */
class OAuth2ClientImpl(
  private val state: String,
  private val codeVerifier: String,
  private val codeChallenge: String,
  private val clock: Clock,
  override val authConfiguration: AuthConfiguration,
  override val baseUrl: String = authConfiguration.baseUrl,
) : OAuth2Client {

  /**
   * Recomputed on every read; each key and value is form-encoded, e.g. scope "a b" becomes
   * scope=a+b.
   */
  override val authUrl
    get() = "${authConfiguration.authUrl}?${authParams.toQueryString()}"

  /**
   * Entries put after the configured ones replace any configured entry with the same key, so this
   * instance's state and challenge always win.
   */
  private val authParams
    get() = buildMap {
      putAll(authConfiguration.authParams)
      authConfiguration.redirectUrl?.let { put("redirect_uri", it) }
      put("state", state)
      put(authConfiguration.codeChallengeParamName, codeChallenge)
      authConfiguration.codeChallengeMethod?.let { put("code_challenge_method", it) }
    }

  /**
   * Keys and values are URL-encoded, so scopes with spaces and redirect URIs survive.
   */
  private fun Map<String, String>.toQueryString() =
    map { (key, value) -> "${URLEncoder.encode(key, Charsets.UTF_8)}=${URLEncoder.encode(value, Charsets.UTF_8)}" }.joinToString("&")

  override suspend fun fetchFromCode(response: OAuth2Response): OAuth2Token {
    // A null or different state fails here, before any error or code is looked at.
    if (response.state != state) {
      throw InvalidCodeException("Incorrect OAuth2 state provided: expected `$state` got `${response.state}`")
    }

    // Only a non-null, non-empty error counts; an empty string falls through to the code check.
    if (!response.error.isNullOrEmpty()) {
      when {
        // Known responses for a declined consent are reported as a rejection
        response.error == "user has rejected the consent" ||
          response.errorDescription == "Scope request was rejected"
        -> throw AuthorizationRejectionException("The authorization request was rejected. You are not logged in")

        else -> errorResult("${response.errorDescription}: ${response.errorHint}")
      }
    }

    // A missing code raises IllegalStateException.
    val code = response.code ?: error("OAuth2 code is missing")
    val redirectUri = response.redirectUri
    val authConfigurationRedirectUrl = authConfiguration.redirectUrl
    // The redirect is only checked when the response carries one; a configured null then
    // mismatches any given value.
    if (redirectUri != null && authConfigurationRedirectUrl != redirectUri) {
      throw AuthorizationRejectionException("Invalid redirect was provided: $redirectUri")
    }

    return getToken(tokenParams(code), authConfiguration.tokenUrl, authConfiguration.authHeader)
  }

  private fun tokenParams(code: String): Map<String, String> {
    val data = buildMap {
      putAll(authConfiguration.tokenParams)
      // The verifier sent here must be the one whose hash went out as the challenge in authUrl.
      put(authConfiguration.verifierParamName, codeVerifier)
      put("code", code)
      put("state", state)
      authConfiguration.redirectUrl?.let { put("redirect_uri", it) }
    }
    return data
  }

  private suspend fun getToken(data: Map<String, String>, url: String, authorization: String?): OAuth2Token {
    // Taken before the request, so expiry errs early: now 1000 plus expiresIn 3600 gives 4600.
    val expirationNow = clock.now().epochSeconds

    val jsonResponse = makeHttpRequest(url, data, authorization)

    // Any "error" key fails, even when its value is null.
    if (jsonResponse.containsKey("error")) {
      error("Failed to refresh OAuth2 token: ${jsonResponse["error"]?.asString()}")
    }

    val decodedResponse = jsonx.decodeFromJsonElement<OAuth2Token>(jsonResponse)
    // The relative lifetime is turned into an absolute epoch second
    return decodedResponse.copy(expiresIn = decodedResponse.expiresIn?.plus(expirationNow))
  }

  private suspend fun makeHttpRequest(url: String, data: Map<String, String>, authorization: String?): JsonObject {
    // Callers must run in a coroutine context that supplies a session.
    val session = coroutineContext.session

    val response = runCatching {
      // Only the form branch passes the authorization header; the JSON branch sends the body
      // alone.
      when (authConfiguration.contentType) {
        RefreshConfiguration.ContentType.FORM_URL_ENCODED -> session.post(url, data, authorization)
        RefreshConfiguration.ContentType.JSON -> session.post(url, data.toJsonObject())
      }
    }.onFailure {
      Logger.warn(it) { "Failed to receive OAuth2 tokens: ${it.message}" }
      errorResult("Failed to receive OAuth2 tokens: ${it.message}")
    }.getOrThrow()

    val (result, reply) = response

    // Offline results become NetworkConnectivityException, while other failures become rejections.
    if (result is DownloadResult.NotConnected) {
      throw NetworkConnectivityException("Couldn't connect to $url: ${result.error}")
    }
    if (result is DownloadResult.Failed) {
      // The body is added to the message as UTF-8 text, or "N/A" if decoding throws.
      val payload = kotlin.runCatching { reply.toString(Charsets.UTF_8) }.getOrDefault("N/A")
      throw AuthorizationRejectionException("Failed to refresh OAuth2 token: ${result.error}: $payload")
    }

    return runCatching {
      reply.parseJsonObject("oauth")
    }.getOrElse {
      errorResult("Failed to parse OAuth token JSON response: ${it.message}", it)
    }
  }

  /**
   * Every value becomes a JSON string, so "1" is sent as "1", not 1.
   */
  private fun Map<String, String>.toJsonObject(): JsonObject =
    JsonObject(map { (key, value) -> key to JsonPrimitive(value) }.toMap())

}
