/*
 * Drives JetBrains Account sign-in on top of the shared AccountProviderImpl flow. At start a
 * coroutine tries to replace the fallback OAuth endpoints with downloaded ones. Each login builds
 * an AuthConfiguration from whatever endpoints are current at that moment. The OAuth reply reaches
 * handle, which decodes the id_token claims into a JetBrainsAccount, stores it and makes it
 * active. Switching accounts and logging out both write the jba.active setting, and switching also
 * hands the id and id_token to the IntelliJ preferences.
 */
package com.jetbrains.toolbox.accounts.oauth.jba

import com.jetbrains.toolbox.Keychain
import com.jetbrains.toolbox.Notifications
import com.jetbrains.toolbox.OSIntegrationManager
import com.jetbrains.toolbox.ProgressManager
import com.jetbrains.toolbox.SettingsManager
import com.jetbrains.toolbox.accounts.Account
import com.jetbrains.toolbox.accounts.AccountProviderImpl
import com.jetbrains.toolbox.accounts.AuthConfiguration
import com.jetbrains.toolbox.accounts.AuthorizationRejectionException
import com.jetbrains.toolbox.accounts.ClientProvider
import com.jetbrains.toolbox.accounts.JetBrainsAccount
import com.jetbrains.toolbox.accounts.JetBrainsAccountOIDCToken
import com.jetbrains.toolbox.accounts.JetBrainsAccountProvider
import com.jetbrains.toolbox.accounts.JetBrainsAccountSecureToken
import com.jetbrains.toolbox.accounts.RefreshConfiguration
import com.jetbrains.toolbox.accounts.activeAccountId
import com.jetbrains.toolbox.datamodel.OAuth2Token
import com.jetbrains.toolbox.datamodel.jsonx
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.intellij.IntellijPreferenceManager
import com.jetbrains.toolbox.manager.DownloadManager
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.toOAuthResponse

import java.net.URI
import java.util.Base64

import kotlin.text.Charsets

import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.datetime.Clock

import name.kropp.kotlinx.gettext.I18n

import org.tinylog.kotlin.Logger

/**
 * Splits the id_token into its three dot-separated parts and decodes only the middle one from
 * base64url into JSON claims; "a.b.c" decodes "b", while two or four parts throw
 * AuthorizationRejectionException.
 */
fun parseOIDCToken(jetBrainsAccountSecureToken: JetBrainsAccountSecureToken): JetBrainsAccountOIDCToken {
  val parts = jetBrainsAccountSecureToken.idToken.split('.')
  if (parts.size != 3) {
    throw AuthorizationRejectionException("Incorrect id_token format")
  }

  return jsonx.decodeFromString(
    JetBrainsAccountOIDCToken.serializer(),
    Base64.getUrlDecoder().decode(parts[1]).toString(Charsets.UTF_8),
  )
}

/**
 * JetBrains Account login (OAuth2 with PKCE, OpenID Connect id_token). The active account is the one
 * named by the jba.active setting; its id and id_token are shared with the IDEs.
 */
class JetBrainsAccountProviderImpl(
  private val settingsManager: SettingsManager,
  internal val intellijPreferenceManager: IntellijPreferenceManager,
  notifications: Notifications,
  statisticsManager: StatisticsManager,
  clientProvider: ClientProvider,
  keychain: Keychain,
  private val downloadManager: DownloadManager,
  osIntegrationManager: OSIntegrationManager,
  progressManager: ProgressManager,
  clock: Clock,
  i18n: I18n,
) : AccountProviderImpl<JetBrainsAccount, JetBrainsAccountSecureToken>(
  "JBA",
  "JetBrains Account",
  "jba/auth",
  JetBrainsAccountSecureToken.serializer(),
  keychain,
  downloadManager,
  osIntegrationManager,
  notifications,
  statisticsManager,
  FusEnums.Account.JBA,
  clock,
  clientProvider,
  i18n,
), JetBrainsAccountProvider {

  /**
   * Shares this provider's progress, settings and download managers, so the endpoint fetch uses
   * the same session setup as other downloads.
   */
  private val config = JetBrainsAccountConfig(progressManager, settingsManager, downloadManager)

  /**
   * Written once by the init coroutine and read from login and refresh calls on other threads, so
   * the new value must be visible to them.
   */
  @Volatile
  private var authUrls: JBAAuthUrls = config.fallbackUrls

  /**
   * Recomputed whenever either the settings or the stored accounts change; it starts as null and
   * is collected eagerly in the provider's own scope, so its value stays current even with no
   * subscribers.
   */
  override val activeAccount: StateFlow<JetBrainsAccount?> = settingsManager.settings.combine(accounts) { settings, accounts ->
    findActiveAccount(settings, accounts)
  }.stateIn(this, SharingStarted.Eagerly, null)

  init {
    // The endpoints are looked up once per start; until then, and when it fails, the fallback ones
    // are used.
    launch {
      try {
        authUrls = config.fetchOAuthUrls()
      } catch (e: Exception) {
        Logger.warn("Couldn't fetch JetBrains Account endpoints, using ${authUrls.authUrl}: ${e.message}")
      }
    }
  }

  private fun createAuthConfiguration(manual: Boolean): AuthConfiguration {
    // A single read keeps auth, token and redirect URLs from the same JBAAuthUrls even if the
    // fetch replaces it meanwhile.
    val urls = authUrls
    val clientId = config.getOAuthClientId()
    return AuthConfiguration(
      authParams = mapOf("client_id" to clientId, "response_type" to "code", "scope" to "openid offline_access"),
      tokenParams = mapOf("client_id" to clientId, "grant_type" to "authorization_code"),
      authUrl = urls.authUrl,
      redirectUrl = if (manual) urls.manualRedirectUri else urls.redirectUri,
      tokenUrl = urls.tokenUrl,
      manual = manual,
      baseUrl = urls.authUrl.toHttpUrlBase(),
    )
  }

  override fun initiateLogin(manual: Boolean): String = initiateLogin(createAuthConfiguration(manual))

  override fun login() {
    initiateLogin()
  }

  override suspend fun reauthenticate() {
    initiateLogin()
  }

  override suspend fun getToken(accountId: String): JetBrainsAccountSecureToken = getToken(accountId, false)

  /**
   * Uses the token URL current at refresh time, so accounts added with fallback endpoints refresh
   * against fetched ones once the fetch has finished.
   */
  override fun createRefreshConfiguration(account: JetBrainsAccount): RefreshConfiguration = RefreshConfiguration(
    refreshUrl = authUrls.tokenUrl,
    parameters = mapOf("client_id" to config.getOAuthClientId(), "grant_type" to "refresh_token"),
  )

  /**
   * A refresh reply may leave out fields: a blank refresh token keeps the old one, and a missing
   * id_token keeps the stored one.
   */
  override fun updateToken(token: JetBrainsAccountSecureToken, oauth2Token: OAuth2Token): JetBrainsAccountSecureToken =
    JetBrainsAccountSecureToken(
      oauth2Token.copy(refreshToken = oauth2Token.refreshToken.ifBlank { token.refreshToken }),
      oauth2Token.idToken ?: token.idToken,
    )

  override fun updateAccountTimestamp(account: JetBrainsAccount, timestamp: Long, refreshExpiresIn: Long?): JetBrainsAccount =
    account.copy(lastRefreshedAt = timestamp, refreshExpiresIn = refreshExpiresIn)

  /**
   * Without an id_token there is no user id, so the reply is rejected; the display name falls back
   * from username to name to email.
   */
  override suspend fun handle(oauth2Token: OAuth2Token, authConfiguration: AuthConfiguration) {
    val idToken = oauth2Token.idToken ?: throw AuthorizationRejectionException("The reply holds no id_token")
    val token = JetBrainsAccountSecureToken(oauth2Token, idToken)
    val claims = parseOIDCToken(token)
    // For email "a@x" and extra emails ["", "a@x", "b@x"], allEmails becomes ["a@x", "b@x"].
    val account = JetBrainsAccount(
      id = claims.userId,
      name = claims.username.ifEmpty { claims.name.ifEmpty { claims.email } },
      fullName = claims.name,
      email = claims.email,
      allEmails = (listOf(claims.email) + claims.allEmails).filter { it.isNotEmpty() }.distinct(),
      lastRefreshedAt = clock.now().epochSeconds,
      refreshExpiresIn = oauth2Token.refreshExpiresIn,
    )
    // The account and its token are stored first, so that later lookups by its id can find them.
    add(account, token, authConfiguration)
    switchAccount(account.id, token)
    cancelLogin()
    Logger.info("Logged in to JetBrains Account as ${account.id}")
  }

  /**
   * Loads the stored token first because the IDE preference needs the account's id_token.
   */
  override suspend fun switchAccount(accountId: String) {
    switchAccount(accountId, getToken(accountId))
  }

  private fun switchAccount(accountId: String, token: JetBrainsAccountSecureToken) {
    // Only the active id is changed; every other jba setting is kept by copy.
    settingsManager.settings.update { it.copy(jba = it.jba.copy(active = accountId)) }
    intellijPreferenceManager.setIntelliJUserId(accountId, token.idToken)
  }

  /**
   * Runs the suspending logout in a coroutine, so this call returns before the account is removed.
   */
  override fun logout(account: JetBrainsAccount) {
    launchWithSession { logout(account.id) }
  }

  override suspend fun logout(accountId: String) {
    // Checked before super.logout removes the account, since the result decides whether the active
    // setting must be cleared.
    val wasActive = settingsManager.settings.value.activeAccountId == accountId
    super.logout(accountId)
    if (wasActive) {
      // The active id is cleared first, so that switchToFirstAccount starts from no active
      // account.
      settingsManager.settings.update { it.copy(jba = it.jba.copy(active = "")) }
      switchToFirstAccount()
    }
  }

  override suspend fun tryHandleIDEToken(input: String): Boolean {
    val text = input.trim()
    // The callback page shows the redirect's query; a whole redirect URL is taken as well.
    val uri = try {
      URI(if ("://" in text) text else "${JBAConstants.REDIRECT_URI}?${text.removePrefix("?")}")
    } catch (e: Exception) {
      Logger.warn("Not a JetBrains Account token: ${e.message}")
      return false
    }
    return handle(uri.toOAuthResponse())
  }

  /**
   * onResult is called from a coroutine in the provider's scope, not on the caller's thread.
   */
  override fun authenticateWithToken(token: String, onResult: (Boolean) -> Unit) {
    launch { onResult(tryHandleIDEToken(token)) }
  }

  /**
   * Returns null for any account of another provider's type.
   */
  override fun tryCast(account: Account): JetBrainsAccount? = account as? JetBrainsAccount

  /**
   * "https://host/oauth2/auth" gives "https://host".
   */
  private fun String.toHttpUrlBase(): String = URI(this).let { "${it.scheme}://${it.authority}" }
}
