/*
 * Manages the OAuth2-backed accounts of one provider. It keeps the account list in a state flow
 * and stores each account's serialized token in the keychain under the account id and
 * providerName(). Tokens are refreshed on demand by getToken or ahead of expiry by
 * refreshIfNeeded, and both go through one mutex that serializes keychain reads, refresh requests
 * and writes. Login starts with initiateLogin, which keeps an OAuth2 client pending for up to 15
 * minutes; a matching toolbox URI is then turned into a response and handled inside a fresh
 * download session. Subclasses supply the refresh configuration, how a refreshed token merges into
 * the stored one, and account casting.
 */
package com.jetbrains.toolbox.accounts

import com.jetbrains.toolbox.DownloadResult
import com.jetbrains.toolbox.DownloadSession
import com.jetbrains.toolbox.Keychain
import com.jetbrains.toolbox.Notifications
import com.jetbrains.toolbox.OSIntegrationManager
import com.jetbrains.toolbox.toOAuthResponse
import com.jetbrains.toolbox.accounts.oauth.OAuth2Client
import com.jetbrains.toolbox.accounts.oauth.OAuth2Response
import com.jetbrains.toolbox.datamodel.jsonx
import com.jetbrains.toolbox.datamodel.OAuth2Token
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.keychain.resetInKeychain
import com.jetbrains.toolbox.manager.DownloadManager
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.util.getAndUpdateInPlace
import com.jetbrains.toolbox.util.mapState

import java.net.URI

import kotlin.coroutines.CoroutineContext
import kotlin.text.Charsets
import kotlin.time.Duration.Companion.minutes

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.datetime.Clock
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject

import name.kropp.kotlinx.gettext.I18n

import org.tinylog.kotlin.Logger

@Suppress("unused")
abstract class AccountProviderImpl<A : Account, SAT : SecureAccountToken>(
    override val id: String,
    override val displayName: String,
    private val urlPrefix: String,
    private val tokenSerializer: KSerializer<SAT>,
    private val keychain: Keychain,
    private val downloadManager: DownloadManager,
    private val osIntegrationManager: OSIntegrationManager,
    internal val notifications: Notifications,
    private val statisticsManager: StatisticsManager,
    private val fusAccount: FusEnums.Account,
    internal val clock: Clock,
    private val clientProvider: ClientProvider,
    internal val i18n: I18n,
) : AccountProvider<A, SAT> {
    /**
     * The SupervisorJob keeps one failing launched coroutine, such as a login timeout or an event
     * emit, from cancelling the others started on this provider.
     */
    final override val coroutineContext: CoroutineContext = SupervisorJob() + Dispatchers.IO

    /**
     * Held while a token is read, refreshed and written back. Without it, two callers could both
     * spend the same refresh token, or a logout could interleave with a token write.
     */
    private val refreshMutex = Mutex()

    /**
     * Non-null only while a login is pending; authState maps it to the pending auth URL, or null.
     */
    private val _authClient = MutableStateFlow<OAuth2Client?>(null)
    override val authState: StateFlow<String?> = _authClient.mapState { it?.authUrl }

    private val _accounts = MutableStateFlow<List<A>>(emptyList())
    override val accounts = _accounts.asStateFlow()

    /**
     * No replay and no buffer, so emit waits for current collectors, and an event emitted with no
     * collector is dropped.
     */
    internal val _authEvent = MutableSharedFlow<AuthEvent>()
    override val authEvent: SharedFlow<AuthEvent> = _authEvent.asSharedFlow()

    private val LOGIN_ATTEMPT_TTL = 15.minutes

    protected abstract fun createRefreshConfiguration(account: A): RefreshConfiguration
    protected abstract fun updateToken(token: SAT, oauth2Token: OAuth2Token): SAT
    internal abstract fun updateAccountTimestamp(account: A, timestamp: Long, refreshExpiresIn: Long?): A
    protected open suspend fun updateAccountFromToken(account: A, token: SAT): A = account
    internal abstract suspend fun handle(oauth2Token: OAuth2Token, authConfiguration: AuthConfiguration)

    /**
     * A missing entry and unparseable data both become LoginRequiredException, which getToken
     * turns into marking the account expired.
     */
    private fun readTokenFromKeychain(accountId: String): SAT {
        val data = keychain.fetchFromKeychain(accountId, providerName())
            ?: throw LoginRequiredException("No token stored for account $accountId or reading it was prohibited")

        return try {
            jsonx.decodeFromString(tokenSerializer, data)
        } catch (e: Exception) {
            throw LoginRequiredException("Couldn't parse token for account $accountId", e)
        }
    }

    private fun storeTokenInKeychain(accountId: String, token: SAT) {
        val data = jsonx.encodeToString(tokenSerializer, token)
        keychain.writeToKeychain(accountId, data, providerName())
    }

    private fun removeTokenFromKeychain(accountId: String) {
        keychain.resetInKeychain(accountId, providerName())
    }

    /**
     * The time is taken before the request, so the absolute expiry is counted from when the
     * request was sent.
     */
    private suspend fun fetchRefreshedToken(config: RefreshConfiguration, refreshToken: String): OAuth2Token {
        val now = clock.now().epochSeconds

        // The session is taken from the caller's coroutine context
        val session = coroutineScope { coroutineContext[DownloadSession]!! }
        // Map plus replaces any refresh_token already present in the configured parameters.
        val params = config.parameters + mapOf("refresh_token" to refreshToken)

        // Transport exceptions become NetworkConnectivityException, which getToken rethrows
        // without expiring the account.
        val (tokenResult, tokenData) = try {
            when (config.contentType) {
                RefreshConfiguration.ContentType.FORM_URL_ENCODED ->
                    session.post(config.refreshUrl, params, config.authorization)

                RefreshConfiguration.ContentType.JSON ->
                    session.post(config.refreshUrl, params.toJsonObject())
            }
        } catch (t: Throwable) {
            val error = "Failed to receive OAuth2 tokens: ${t.message}"
            Logger.warn(error, t)
            throw NetworkConnectivityException(error, t)
        }
        val str = String(tokenData, Charsets.UTF_8)
        // Only NotConnected counts as a connectivity problem; Failed and any other result mean the
        // user must log in again.
        when (tokenResult) {
            is DownloadResult.NotConnected -> throw NetworkConnectivityException(
                "Couldn't connect to ${config.refreshUrl}: ${tokenResult.error}"
            )

            is DownloadResult.Failed ->
                throw LoginRequiredException("Failed to refresh OAuth2 token: ${tokenResult.error}: $str")

            is DownloadResult.Downloaded -> {
                // We've succeeded, carry on!
            }

            else -> throw LoginRequiredException("Unexpected error: $tokenResult")
        }

        val replyJson = try {
            jsonx.parseToJsonElement(str).jsonObject
        } catch (e: Exception) {
            throw LoginRequiredException("Auth server reply <$str> is not a valid JSON object", e)
        }

        // A reply carrying an error field is rejected even when the download itself succeeded.
        if ("error" in replyJson) {
            throw LoginRequiredException("Auth server responded with an error: $str")
        }

        return try {
            val token = jsonx.decodeFromJsonElement(OAuth2Token.serializer(), replyJson)
            // expiresIn is relative on the wire and made absolute here: with now = 1000 and
            // expiresIn = 3600, the stored value is 4600.
            token.copy(expiresIn = token.expiresIn?.let { it + now })
        } catch (e: Exception) {
            throw LoginRequiredException("Auth server reply couldn't be parsed to an OAuth2 token", e)
        }
    }

    /**
     * The order is: fetch, merge into the stored token, update the account entry, then persist the
     * token. If the fetch fails, neither the list nor the keychain changes.
     */
    private suspend fun refreshStoreAndGetToken(account: A, storedToken: SAT): SAT {
        Logger.debug("Refreshing OAuth token for $displayName / ${account.id}")

        val refreshToken = storedToken.refreshToken
        if (refreshToken.isBlank()) throw LoginRequiredException("Stored refresh token is blank")
        val now = clock.now().epochSeconds

        val refreshConfiguration = createRefreshConfiguration(account)
        val refreshedToken = fetchRefreshedToken(refreshConfiguration, refreshToken)

        val token = updateToken(storedToken, refreshedToken)

        val uploadedAccount = updateAccountFromToken(account, token)
        // The timestamp is the time taken before the network call, not after it.
        val updatedAccount = updateAccountTimestamp(uploadedAccount, now, refreshedToken.refreshExpiresIn)
        updateAccount(account.id) { updatedAccount }

        storeTokenInKeychain(account.id, token)

        return token
    }

    /**
     * Applies update to the list entry whose id matches and returns that function's nullable
     * result type; logout relies on the value it returns.
     */
    protected fun updateAccount(id: String, update: (A?) -> A?): A? =
        _accounts.getAndUpdateInPlace(update) { id == it.id }

    protected fun add(account: A, token: SAT, authConfiguration: AuthConfiguration) {
        // The token is stored before the account appears in the list, so a getToken that sees the
        // new account also finds its token.
        storeTokenInKeychain(account.id, token)
        updateAccount(account.id) { account }
        // Emitted in a separate coroutine so that add need not suspend while collectors receive
        // the event.
        launch { _authEvent.emit(AuthEvent.LoggedIn(this@AccountProviderImpl, account, authConfiguration)) }
    }

    protected suspend fun handle(response: OAuth2Response): Boolean {
        // Null when no login is pending, because it was cancelled or its 15-minute window elapsed.
        val client = _authClient.value
        if (client == null) {
            Logger.warn("Client doesn't exist, but got response, for provider ${providerName()}")
            return false
        }

        // The handler runs in a new download session, which token requests need.
        return withContext(downloadManager.createSession()) {
            HandleAuthorizationResponse(client, response, this@AccountProviderImpl).invoke()
        }
    }

    override suspend fun getToken(id: String): SAT = getToken(id, false)

    /**
     * With allowStale, an expired account or a failed refresh still yields the stored token. For
     * example, if a refresh fails with a network error, the old token is returned instead of the
     * exception.
     */
    protected suspend fun getToken(id: String, allowStale: Boolean): SAT {
        return refreshMutex.withLock {
            val account = getAccount(id) ?: throw LoginRequiredException("No such account: $id")
            try {
                if (account.expired) {
                    if (allowStale) {
                        Logger.warn("Account $id has expired, retrieving the stale token")
                    } else {
                        throw LoginRequiredException("Account $id has expired")
                    }
                }

                val storedToken = readTokenFromKeychain(account.id)

                // A refresh happens when either the account says it will expire soon or the token
                // itself is near expiry.
                if (account.willExpire || storedToken.isExpiredOrAlmostExpired()) {
                    try {
                        refreshStoreAndGetToken(account, storedToken)
                    } catch (e: Exception) {
                        if (allowStale) {
                            Logger.warn(e, "Couldn't refresh token for account $id, continuing with the stale token")
                            storedToken
                        } else throw e
                    }
                } else {
                    storedToken
                }
            } catch (e: LoginRequiredException) {
                updateAccount(account.id, ExpireAccountAfterTokenFailure(this, account))
                Logger.error("Couldn't obtain a token for $displayName / ${account.id}: ${e.message}")

                throw e
            } catch (e: Exception) {
                Logger.error(e, "Couldn't obtain a token for $displayName / ${account.id}: ${e.message}")
                throw e
            }
        }
    }

    override suspend fun refreshIfNeeded() {
        // This works on a snapshot of the list taken at the start. Each account locks the mutex
        // separately, so getToken callers can run between refreshes, and one failure does not stop
        // the rest.
        _accounts.value.filter { it.willExpire && !it.expired }.forEach { account ->
            Logger.debug("Refreshing account ${account.id} before it expires")
            try {
                refreshMutex.withLock {
                    val storedToken = readTokenFromKeychain(account.id)
                    refreshStoreAndGetToken(account, storedToken)
                }
            } catch (e: LoginRequiredException) {
                Logger.error(e)
                // A refresh token the server rejects marks the account expired; network errors are
                // only logged so the next pass can retry.
                updateAccount(account.id, ExpireAccountAfterRefreshFailure(this, account))
            } catch (e: Exception) {
                Logger.error(e)
            }
        }
    }

    fun initiateLogin(authConfiguration: AuthConfiguration): String {
        val client = clientProvider.createClient(authConfiguration)

        // A new login replaces any pending client, so a response meant for the earlier client is
        // handed to the new one.
        _authClient.value = client
        val authUrl = client.authUrl

        // In manual mode the caller shows the returned URL itself instead of opening a browser.
        if (!authConfiguration.manual) {
            osIntegrationManager.openUrl(authUrl)
        }

        launch {
            delay(LOGIN_ATTEMPT_TTL)

            // The client is cleared only if it is still the pending one. For example, with a login
            // at minute 0 and another at minute 10, the first timer fires at minute 15, finds the
            // second client and leaves it.
            _authClient.compareAndSet(client, null)
        }

        return authUrl
    }

    override fun cancelLogin() {
        _authClient.value = null
    }

    override suspend fun logout(id: String) {
        // Logging out removes the account from the list; the returned value is the account from
        // before the change.
        val account = refreshMutex.withLock {
            val removed = updateAccount(id) { null }
            removeTokenFromKeychain(id)
            removed
        }

        // Emitted after the lock is released, in its own coroutine, so logout does not wait for
        // event collectors.
        launch(block = { EmitLoggedOut(account, this@AccountProviderImpl).invoke() })
    }

    override fun canHandle(uri: URI): Boolean = uri.host == "toolbox" && uri.path.startsWith("/$urlPrefix")

    override suspend fun handle(uri: URI) {
        val response = uri.toOAuthResponse()
        if (handle(response = response)) {
            // The login is counted only when a pending client accepted the response.
            statisticsManager.logger.log(Fus.Counters.Account.login, fusAccount, FusEnums.LoginMethod.URL)
        }
    }

    /**
     * Gives the block its own DownloadSession in the coroutine context, which fetchRefreshedToken
     * reads.
     */
    override fun launchWithSession(block: suspend CoroutineScope.() -> Unit): Job = launch(downloadManager.createSession(), block = block)

    suspend fun <T> withSession(block: suspend CoroutineScope.() -> T): T =
        withContext(downloadManager.createSession(), block)

    override fun tryLoadAccounts(accounts: List<Account>) {
        // Accounts of other types are dropped by tryCast; a loaded account replaces any entry with
        // its id.
        accounts.mapNotNull { tryCast(it) }.forEach { acc -> updateAccount(acc.id) { acc } }
    }

    /**
     * Returns null for accounts that belong to a different provider type, which tryLoadAccounts
     * then skips.
     */
    protected abstract fun tryCast(account: Account): A?

    private fun Map<String, String>.toJsonObject(): JsonObject =
        JsonObject(map { (key, value) -> key to JsonPrimitive(value) }.toMap())
}
