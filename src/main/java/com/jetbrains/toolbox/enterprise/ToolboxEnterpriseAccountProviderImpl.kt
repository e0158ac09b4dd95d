/*
 * Manages Toolbox Enterprise accounts on top of the generic AccountProviderImpl and ties the
 * active account to the server URL in the enterprise machine config. A login starts from a
 * TbeMachineConfig and goes through createAuthConfiguration. From there it enters either the
 * inherited interactive login or doLoginSequence, which runs DoLoginSequence inside a new download
 * session. handle then fetches the user profile and stores the account. When the config carries an
 * overridden authorization, getToken returns that value instead of the stored token, and the init
 * collector logs in with it each time the config emits.
 */
package com.jetbrains.toolbox.enterprise

import com.jetbrains.tbe.config.machine.TbeMachineConfig
import com.jetbrains.toolbox.Build
import com.jetbrains.toolbox.DownloadResult
import com.jetbrains.toolbox.DownloadSession
import com.jetbrains.toolbox.Keychain
import com.jetbrains.toolbox.Notifications
import com.jetbrains.toolbox.OSIntegrationManager
import com.jetbrains.toolbox.accounts.Account
import com.jetbrains.toolbox.accounts.AccountProviderImpl
import com.jetbrains.toolbox.accounts.AuthConfiguration
import com.jetbrains.toolbox.accounts.ClientProvider
import com.jetbrains.toolbox.accounts.OAuthSecureToken
import com.jetbrains.toolbox.accounts.RefreshConfiguration
import com.jetbrains.toolbox.accounts.ToolboxEnterpriseAccount
import com.jetbrains.toolbox.accounts.ToolboxEnterpriseAccountProvider
import com.jetbrains.toolbox.datamodel.OAuth2Token
import com.jetbrains.toolbox.datamodel.asString
import com.jetbrains.toolbox.datamodel.jsonx
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.manager.DownloadManager
import com.jetbrains.toolbox.manager.StatisticsManager
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.coroutines.coroutineScope
import kotlinx.datetime.Clock
import kotlinx.serialization.json.jsonObject
import name.kropp.kotlinx.gettext.I18n
import okhttp3.FormBody
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import org.tinylog.kotlin.Logger
import java.util.concurrent.TimeUnit

/**
 * enterpriseConfigManager is kept as a property because activeAccount, getToken and the init block
 * all read its solidConfig.
 */
class ToolboxEnterpriseAccountProviderImpl(
  downloadManager: DownloadManager,
  keychain: Keychain,
  osIntegrationManager: OSIntegrationManager,
  notifications: Notifications,
  clock: Clock,
  val enterpriseConfigManager: EnterpriseConfigManager,
  statisticsManager: StatisticsManager,
  clientProvider: ClientProvider,
  i18n: I18n,
) :
  AccountProviderImpl<ToolboxEnterpriseAccount, OAuthSecureToken>(
    "Enterprise",
    "Toolbox Enterprise",
    "enterprise/auth",
    OAuthSecureToken.serializer(),
    keychain,
    downloadManager,
    osIntegrationManager,
    notifications,
    statisticsManager,
    FusEnums.Account.TBE,
    clock,
    clientProvider,
    i18n
  ),
  ToolboxEnterpriseAccountProvider {

  /**
   * Recomputed whenever the config or the account list emits, picking the first account whose
   * tbeServerUrl equals the config's; for config URL S and accounts [A at T, B at S] it yields B.
   * It is null when the config is null or nothing matches, and it starts eagerly in the provider's
   * own scope with null as the initial value.
   */
  override val activeAccount: StateFlow<ToolboxEnterpriseAccount?> = enterpriseConfigManager.solidConfig.combine(
    accounts
  ) { config, accounts ->
    accounts.find { a -> config != null && a.tbeServerUrl == config.tbeServerUrl }
  }.stateIn(this, SharingStarted.Eagerly, null)

  init {
    // Snapshot builds can log in against a debug auth server given by TBE_DEBUG_AUTH
    if (Build.isSNAPSHOT) {
      // Runs only when the variable is set, and makes a blocking HTTP password-grant request
      // during construction.
      System.getenv("TBE_DEBUG_AUTH")?.let { host ->
        Logger.error("Querying TBE access token via $host/auth/realms/toolbox/protocol/openid-connect/token...")
        val httpClient = OkHttpClient.Builder()
          .build()
        val request = Request.Builder()
          .url(
            host.toHttpUrl().newBuilder("/auth/realms/toolbox/protocol/openid-connect/token")!!.build()
          )
          .post(
            FormBody.Builder()
              .add("client_id", "CLIENT_ID_PLACEHOLDER")
              .add("username", "toolbox.admin")
              .add("password", "PASSWORD_PLACEHOLDER")
              .add("grant_type", "password")
              .build()
          )
          .build()

        val response = httpClient.newCall(request).execute()
        // A non-successful response throws IllegalArgumentException out of the constructor.
        require(response.isSuccessful) { "Request to $host must be successful with TBE_DEBUG_AUTH, but was: $response" }
        val responseJson = jsonx.parseToJsonElement(String(response.body?.bytes() ?: byteArrayOf())).jsonObject
        Logger.debug("Got debug tokens for TBE: ${responseJson.keys}")
        // Issued in the past with a short lifetime, so it is treated as already expired
        val authToken = OAuth2Token(
          accessToken = responseJson["access_token"].asString(),
          refreshToken = responseJson["refresh_token"].asString(),
          tokenType = "Bearer",
          expiresIn = 1,
          issuedAt = System.currentTimeMillis() - TimeUnit.MINUTES.toMillis(15),
          refreshExpiresIn = 1,
        )
        // manual = true makes requestUserDetails fall back to a placeholder account instead of
        // throwing. This line needs solidConfig to hold a value already, or the !! throws.
        val authConfiguration = createAuthConfiguration(enterpriseConfigManager.solidConfig.value!!).copy(manual = true)
        // Blocks the constructing thread until the whole login sequence finishes.
        runBlocking {
          doLoginSequence(downloadManager, authToken, authConfiguration)
        }
      }
    }

    // Every config emission is checked for an overridden token, and null configs are skipped
    // inside detectAndApplyOverriddenToken.
    launch {
      enterpriseConfigManager.solidConfig.collect { detectAndApplyOverriddenToken(downloadManager, it) }
    }
  }

  /**
   * Returns null when the config has no override. Otherwise the access token is the override
   * string, the refresh token is fixed text, the token type is empty, and the remaining fields
   * take OAuth2Token defaults.
   */
  private fun getOverriddenToken(config: TbeMachineConfig): OAuth2Token? {
    val overridden = config.overriddenAuthorization ?: return null
    return OAuth2Token(
      accessToken = overridden,
      refreshToken = "TBE overridden token, no refresh token",
      tokenType = ""
    )
  }

  /**
   * The override takes precedence for every account id. With no config yet, or no override, the
   * base keychain lookup is used.
   */
  override suspend fun getToken(id: String): OAuthSecureToken {
    getOverriddenToken(enterpriseConfigManager.solidConfig.value ?: return super.getToken(id))?.let {
      return OAuthSecureToken(it)
    }
    return super.getToken(id)
  }

  /**
   * Refresh requests go as JSON to the account's own server, with no extra parameters and no
   * authorization.
   */
  override fun createRefreshConfiguration(account: ToolboxEnterpriseAccount): RefreshConfiguration = RefreshConfiguration(
    refreshUrl = "${account.tbeServerUrl}/api/login/refresh",
    parameters = emptyMap(),
    authorization = null,
    contentType = RefreshConfiguration.ContentType.JSON
  )

  override fun updateToken(
    previousToken: OAuthSecureToken,
    newToken: OAuth2Token,
  ): OAuthSecureToken {
    return previousToken.updateFrom(newToken)
  }

  /**
   * Only the refresh timestamp and refresh expiry change, and every other account field is copied
   * unchanged.
   */
  override fun updateAccountTimestamp(account: ToolboxEnterpriseAccount, lastRefreshedAt: Long, refreshExpiresIn: Long?): ToolboxEnterpriseAccount {
    return account.copy(lastRefreshedAt = lastRefreshedAt, refreshExpiresIn = refreshExpiresIn)
  }

  /**
   * Each step runs only after the previous one succeeds. The profile is fetched, stamped with the
   * clock's epoch seconds and the token's refresh expiry, and stored with the token before the
   * pending login is cancelled. If the fetch throws, nothing is stored.
   */
  override suspend fun handle(token: OAuth2Token, authConfig: AuthConfiguration) {
    val secureToken = OAuthSecureToken(token)
    val baseUrl = authConfig.baseUrl
    val me = requestUserDetails(secureToken, baseUrl, authConfig)
      .copy(lastRefreshedAt = clock.now().epochSeconds, refreshExpiresIn = token.refreshExpiresIn)
    add(me, secureToken, authConfig)
    cancelLogin()

    Logger.info("Successfully logged in to Toolbox Enterprise as ${me.fullName} (${me.email}/${me.id})")
  }

  private suspend fun requestUserDetails(
    secureToken: OAuthSecureToken,
    baseUrl: String,
    authConfig: AuthConfiguration,
  ): ToolboxEnterpriseAccount {
    val meUrl = "$baseUrl/api/users/me"
    // Reads the DownloadSession from the current coroutine context, so this throws unless the
    // caller runs inside one, as doLoginSequence arranges.
    val session = coroutineScope { coroutineContext[DownloadSession]!! }
    val (downloadResult, userResponseBytes) = session.getAsync(meUrl, 0L, null, secureToken.authorizationHeader)
    val message = when (downloadResult) {
      is DownloadResult.Downloaded -> "User details are downloaded"
      DownloadResult.NotModified -> "User details are downloaded and not modified"
      is DownloadResult.Failed -> "User details downloading failed: ${downloadResult.error}"
      is DownloadResult.NotConnected -> "User details downloading failed because not connected: ${downloadResult.error}"
      DownloadResult.Cancelled -> "User details downloading is cancelled"
    }
    Logger.info(message)

    // Automatic logins fail with the logged message. Manual ones, such as overridden or debug
    // tokens, get a placeholder whose id is derived from baseUrl, so repeated manual logins to one
    // server reuse the same id.
    if (!downloadResult.isSuccessful) {
      if (!authConfig.manual) {
        throw IllegalStateException(message)
      } else {
        return ToolboxEnterpriseAccount(
          name = i18n.tr("Unknown User"),
          tbeServerUrl = baseUrl,
          id = "NoLoginId-$baseUrl"
        )
      }
    }
    return ToolboxEnterpriseAccount.fromUserDetails(String(userResponseBytes), baseUrl)
  }

  /**
   * For a server URL S this gives an authUrl of S/api/login and a tokenUrl of S/api/login/token.
   * manual is true exactly when the config has an overridden authorization.
   */
  private fun createAuthConfiguration(config: TbeMachineConfig) = config.let {
    val baseUrl = it.tbeServerUrl
    val authUrl = "$baseUrl/api/login"
    AuthConfiguration(
      authParams = mapOf("source" to "toolbox"),
      tokenParams = emptyMap(),
      authUrl = authUrl,
      tokenUrl = "${authUrl}/token",
      manual = it.overriddenAuthorization != null,
      baseUrl = baseUrl,
      contentType = RefreshConfiguration.ContentType.JSON,
      codeChallengeParamName = "challenge",
      codeChallengeMethod = null,
      verifierParamName = "verifier"
    )
  }

  /**
   * Starts the inherited interactive login against the config's server.
   */
  override fun initiateLogin(config: TbeMachineConfig) = initiateLogin(createAuthConfiguration(config))

  /**
   * Yields null for accounts that are not ToolboxEnterpriseAccount.
   */
  override fun tryCast(account: Account): ToolboxEnterpriseAccount? = account as? ToolboxEnterpriseAccount

  internal suspend fun doLoginSequence(downloadManager: DownloadManager, token: OAuth2Token, authConfig: AuthConfiguration) {
    // Installs a fresh download session as the coroutine context, which requestUserDetails later
    // looks up.
    withContext(downloadManager.createSession()) {
      DoLoginSequence(this@ToolboxEnterpriseAccountProviderImpl, authConfig, token).invoke(this)
    }
  }

  /**
   * Does nothing for a null config or one without an override. Otherwise it logs in with the
   * override token, marked manual.
   */
  internal suspend fun detectAndApplyOverriddenToken(downloadManager: DownloadManager, config: TbeMachineConfig?) {
    if (config == null) return

    val token = getOverriddenToken(config) ?: return
    Logger.info("Logging in to Toolbox Enterprise via overridden token...")
    doLoginSequence(downloadManager, token, createAuthConfiguration(config))
  }
}
