/*
 * Space account provider built on the shared provider base. initiateLogin describes the instance's
 * OAuth endpoints. After the code exchange, handle fetches the profile and organization with the
 * new token, builds the account and stores it. Later, the organization name and logo can be
 * re-read and saved only when they changed. The refresh, token-merge and timestamp overrides give
 * the base class what it needs to renew tokens for each instance.
 */
package com.jetbrains.toolbox.accounts.oauth.space

import com.jetbrains.toolbox.Keychain
import com.jetbrains.toolbox.Notifications
import com.jetbrains.toolbox.OSIntegrationManager
import com.jetbrains.toolbox.accounts.Account
import com.jetbrains.toolbox.accounts.AccountProviderImpl
import com.jetbrains.toolbox.accounts.AuthConfiguration
import com.jetbrains.toolbox.accounts.ClientProvider
import com.jetbrains.toolbox.accounts.OAuthSecureToken
import com.jetbrains.toolbox.accounts.RefreshConfiguration
import com.jetbrains.toolbox.accounts.SpaceAccount
import com.jetbrains.toolbox.accounts.SpaceAccountProvider
import com.jetbrains.toolbox.datamodel.OAuth2Token
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.manager.DownloadManager
import com.jetbrains.toolbox.manager.StatisticsManager
import kotlinx.datetime.Clock
import name.kropp.kotlinx.gettext.I18n
import org.tinylog.kotlin.Logger

/**
 * Space login (OAuth2 with PKCE) against the instance the user connected; one account per user and
 * instance.
 */
class SpaceAccountProviderImpl(
    clientProvider: ClientProvider,
    keychain: Keychain,
    downloadManager: DownloadManager,
    osIntegrationManager: OSIntegrationManager,
    statisticsManager: StatisticsManager,
    notifications: Notifications,
    clock: Clock,
    private val spaceDetailsProvider: SpaceDetailsProvider,
    i18n: I18n,
) : AccountProviderImpl<SpaceAccount, OAuthSecureToken>(
    "Space",
    "Space",
    "space/auth",
    OAuthSecureToken.serializer(),
    keychain,
    downloadManager,
    osIntegrationManager,
    notifications,
    statisticsManager,
    FusEnums.Account.Space,
    clock,
    clientProvider,
    i18n,
), SpaceAccountProvider {

    /**
     * The auth, token and base URLs are all derived from instanceUrl. "<instance>" gives
     * "<instance>/oauth/auth" and "<instance>/oauth/token".
     */
    override fun initiateLogin(instanceUrl: String) {
        initiateLogin(
            AuthConfiguration(
                authParams = mapOf(
                    "client_id" to SpaceAccountConstants.CLIENT_ID,
                    "response_type" to "code",
                    "scope" to "**",
                    "access_type" to "offline",
                ),
                tokenParams = mapOf("client_id" to SpaceAccountConstants.CLIENT_ID, "grant_type" to "authorization_code"),
                authUrl = "$instanceUrl/oauth/auth",
                redirectUrl = SpaceAccountConstants.REDIRECT_URI,
                tokenUrl = "$instanceUrl/oauth/token",
                baseUrl = instanceUrl,
            )
        )
    }

    override suspend fun handle(oauth2Token: OAuth2Token, authConfiguration: AuthConfiguration) {
        val token = OAuthSecureToken(oauth2Token)
        val instanceUrl = authConfiguration.baseUrl
        // Both lookups use the fresh token. If either throws, nothing is stored, and the caller
        // cancels the login.
        val profile = spaceDetailsProvider.provideProfileDetails(token, instanceUrl)
        val organization = spaceDetailsProvider.provideOrganizationDetails(token, instanceUrl)
        // lastRefreshedAt is set to now, and the refresh lifetime comes straight from the token
        // reply.
        val account = SpaceAccount(
            firstName = profile.name.firstName,
            lastName = profile.name.lastName,
            username = profile.username,
            organizationName = organization.name,
            organizationLogo = organization.logoIconContent,
            instanceUrl = instanceUrl,
            lastRefreshedAt = clock.now().epochSeconds,
            refreshExpiresIn = oauth2Token.refreshExpiresIn,
        )
        // The account and token are stored before the pending login is closed.
        add(account, token, authConfiguration)
        cancelLogin()
        Logger.info("Logged in to Space $instanceUrl as ${account.id}")
    }

    override suspend fun updateOrganizationDetails() {
        // Works on a snapshot of the current list.
        accounts.value.forEach { account ->
            try {
                updateOrganizationDetailsBlock(account)
            } catch (e: Exception) {
                // A failure for one account is logged, and the remaining accounts are still
                // updated.
                Logger.warn("Couldn't update the organization of ${account.id}: ${e.message}")
            }
        }
    }

    /**
     * Stores the organization's current name and logo when they differ from the account's.
     */
    suspend fun updateOrganizationIfRequired(account: SpaceAccount) {
        // getToken may throw, and the exception reaches the caller.
        val current = spaceDetailsProvider.provideOrganizationDetails(getToken(account.id), account.instanceUrl)
        // Nothing is written when both the name and the logo match.
        if (current.name != account.organizationName || current.logoIconContent != account.organizationLogo) {
            // The update is applied to the stored value. An account removed in the meantime stays
            // absent.
            updateAccount(account.id) { it?.let { copyWithOrganizationDetails(it, current) } }
        }
    }

    /**
     * The request is form-encoded and sends no Authorization header, only the client id and grant
     * type.
     */
    override fun createRefreshConfiguration(account: SpaceAccount): RefreshConfiguration = RefreshConfiguration(
        refreshUrl = "${account.instanceUrl}/oauth/token",
        parameters = mapOf("client_id" to SpaceAccountConstants.CLIENT_ID, "grant_type" to "refresh_token"),
    )

    /**
     * Keeps the old refresh token when the reply has none.
     */
    override fun updateToken(token: OAuthSecureToken, oauth2Token: OAuth2Token): OAuthSecureToken = token.updateFrom(oauth2Token)

    /**
     * Only the two refresh fields change, and every other field is copied.
     */
    override fun updateAccountTimestamp(account: SpaceAccount, timestamp: Long, refreshExpiresIn: Long?): SpaceAccount =
        account.copy(lastRefreshedAt = timestamp, refreshExpiresIn = refreshExpiresIn)

    /**
     * Returns null for accounts of other providers, so only Space accounts are taken up.
     */
    override fun tryCast(account: Account): SpaceAccount? = account as? SpaceAccount
}
