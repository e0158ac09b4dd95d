package com.jetbrains.toolbox.accounts

import com.jetbrains.toolbox.BackgroundTaskScheduler
import com.jetbrains.toolbox.accounts.oauth.client.SecurityCodeProvider
import com.jetbrains.toolbox.accounts.oauth.space.SpaceAccountProviderImpl
import com.jetbrains.toolbox.accounts.oauth.space.SpaceDetailsProvider
import com.jetbrains.toolbox.datamodel.OAuth2Token
import com.jetbrains.toolbox.datamodel.jsonx
import java.io.File
import java.net.URI
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.datetime.Clock
import name.kropp.kotlinx.gettext.Gettext

class AccountManagerTest {
    private val dir = tempDir()
    private val downloads = TestDownloadManager(dir)
    private val keychain = MemoryKeychain()

    /**
     * Each call builds a new provider, but all of them share the test's keychain and download
     * manager.
     */
    private fun spaceProvider() = SpaceAccountProviderImpl(
        ClientProvider(Clock.System, SecurityCodeProvider()), keychain, downloads, fake(), testStatistics(dir),
        fake(), Clock.System, SpaceDetailsProvider, Gettext.fallback,
    )

    private fun manager(file: File, provider: SpaceAccountProviderImpl) =
        AccountManagerImpl(file, BackgroundTaskScheduler(downloads), listOf(provider), testStatistics(dir))

    /**
     * The last argument is 3600 × 24 × 30 = 2,592,000 seconds, that is 30 days.
     */
    private fun account(instanceUrl: String, refreshedAt: Long) =
        SpaceAccount("Jane", "Doe", "jdoe", "Acme", null, instanceUrl, refreshedAt, 3600L * 24 * 30)

    /**
     * Suspending poll every 20 ms for up to 60 seconds; an exception counts as not yet true.
     */
    private suspend fun waitFor(condition: () -> Boolean) = withTimeout(60_000) { while (!runCatching(condition).getOrDefault(false)) delay(20) }

    @Test
    fun `stored accounts are restored at start and a logout is written back`() = runBlocking<Unit> {
        val file = File(dir, "accounts.json")
        val stored = account("https://acme.example", Clock.System.now().epochSeconds)
        // The file is written before the manager exists, so the accounts must be restored during
        // construction.
        file.writeText(jsonx.encodeToString(AccountsJson.serializer(), AccountsJson(listOf(stored))))

        val provider = spaceProvider()
        val manager = manager(file, provider)
        assertEquals(listOf(stored), provider.accounts.value)
        // The manager must claim callback URIs on the space auth path.
        assertTrue(manager.canHandle(URI("jetbrains://toolbox/space/auth?code=x&state=y")))

        provider.logout(stored.id)
        // the file may be read while it is being written
        waitFor { runCatching { jsonx.decodeFromString(AccountsJson.serializer(), file.readText()).accounts.isEmpty() }.getOrDefault(false) }
    }

    @Test
    fun `a refresh token the server rejects marks the account expired`() = runBlocking<Unit> {
        // Every request to the token endpoint is answered with 400 and an invalid_grant error.
        TestServer(mapOf("/oauth/token" to { _ -> 400 to """{"error":"invalid_grant"}""" })).use { server ->
            val provider = spaceProvider()
            // refreshed long ago, so the next token use refreshes it
            val stale = account(server.url, Clock.System.now().epochSeconds - 3600L * 24 * 29)
            // The token is stored under the account id, with the provider's name as service.
            keychain.writeToKeychain(stale.id, jsonx.encodeToString(OAuthSecureToken.serializer(),
                OAuthSecureToken(OAuth2Token("a", "r", "Bearer"))), provider.providerName())
            // Loads the account straight into the provider, without going through an accounts
            // file.
            provider.tryLoadAccounts(listOf(stale))

            // The rejected refresh must surface as LoginRequiredException and mark the account
            // expired.
            assertFailsWith<LoginRequiredException> { provider.withSession { provider.getToken(stale.id) } }
            assertTrue(provider.accounts.value.single().expired)
            // an expired account needs a new login; its token is not handed out
            assertFailsWith<LoginRequiredException> { provider.withSession { provider.getToken(stale.id) } }
        }
    }
}
