/*
 * Tests two service generators against local fakes. SpaceServiceGeneratorImpl checks a Space
 * instance's health before starting an OAuth login in the browser, and it turns each signed-in
 * Space account into a service instance. SpaceProjectSource then lists that instance's
 * repositories from a TestServer. DataloreServiceGeneratorImpl keeps its connected state through
 * StorageManagerImpl, so a fresh generator over the same file comes up connected.
 */
package com.jetbrains.toolbox.services

import com.jetbrains.toolbox.InvalidUrlException
import com.jetbrains.toolbox.StorageManagerImpl
import com.jetbrains.toolbox.accounts.ClientProvider
import com.jetbrains.toolbox.accounts.MemoryKeychain
import com.jetbrains.toolbox.accounts.OAuthSecureToken
import com.jetbrains.toolbox.accounts.SpaceAccount
import com.jetbrains.toolbox.accounts.TestDownloadManager
import com.jetbrains.toolbox.accounts.TestServer
import com.jetbrains.toolbox.accounts.fake
import com.jetbrains.toolbox.accounts.oauth.client.SecurityCodeProvider
import com.jetbrains.toolbox.accounts.oauth.space.SpaceAccountProviderImpl
import com.jetbrains.toolbox.accounts.oauth.space.SpaceDetailsProvider
import com.jetbrains.toolbox.accounts.oauth.space.SpaceInstanceVerifier
import com.jetbrains.toolbox.accounts.tempDir
import com.jetbrains.toolbox.accounts.testStatistics
import com.jetbrains.toolbox.datamodel.DataloreServiceConfig
import com.jetbrains.toolbox.datamodel.OAuth2Token
import com.jetbrains.toolbox.datamodel.SpaceServiceConfig
import com.jetbrains.toolbox.datamodel.jsonx
import com.jetbrains.toolbox.datamodel.project.RemoteProject
import com.jetbrains.toolbox.managers.CacheManagerImpl
import com.jetbrains.toolbox.projects.remote.SpaceProjectSource
import java.io.File
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.delay
import kotlinx.coroutines.job
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.datetime.Clock
import kotlinx.serialization.builtins.ListSerializer
import name.kropp.kotlinx.gettext.Gettext
import okio.Path.Companion.toOkioPath

class ServicesTest {
    private val dir = tempDir()
    private val downloads = TestDownloadManager(dir)
    private val keychain = MemoryKeychain()
    /**
     * Collects the URLs that the fake passed to SpaceAccountProviderImpl receives through
     * "openUrl"; the test reads it to see whether a login was started.
     */
    private val opened = mutableListOf<String>()
    private val space = SpaceAccountProviderImpl(
        ClientProvider(Clock.System, SecurityCodeProvider()), keychain, downloads,
        fake { name, args -> if (name == "openUrl") opened += args[0] as String; Unit },
        testStatistics(dir), fake(), Clock.System, SpaceDetailsProvider, Gettext.fallback,
    )

    /**
     * Polls the condition every 20 ms and fails with a timeout after a minute.
     */
    private suspend fun waitFor(condition: () -> Boolean) = withTimeout(60_000) { while (!condition()) delay(20) }

    @Test
    fun `connecting Space checks the instance first, an instance lists one service and its repositories`() = runBlocking<Unit> {
        var healthy = false
        // The fake Space server: /healthcheck answers 404 until healthy is set. The projects API
        // demands the bearer token a1 and returns project ACME with repositories api and web, or,
        // for a repository path, a clone URL built from the repository name.
        TestServer(mapOf(
            "/healthcheck" to { _ -> if (healthy) 200 to "{}" else 404 to "{}" },
            "/api/http/projects" to { r ->
                if (r.headers["authorization"] != "Bearer a1") 401 to "{}"
                else if ("/repositories/" in r.path) 200 to """{"httpUrl":"https://git.acme.example/ACME/${r.path.substringAfter("/repositories/").substringBefore('/')}.git"}"""
                else 200 to """{"data":[{"key":{"key":"ACME"},"name":"Acme","repos":[{"name":"api"},{"name":"web"}]}]}"""
            },
        )).use { server ->
            val generator = SpaceServiceGeneratorImpl(space, SpaceInstanceVerifier(downloads, Gettext.fallback))
            // While the health check fails, connect throws InvalidUrlException and no browser URL
            // has been opened.
            assertFailsWith<InvalidUrlException> { generator.connect(SpaceServiceConfig(server.url)) }
            assertTrue(opened.isEmpty())
            healthy = true
            // Once the instance is healthy, connect opens the server's /oauth/auth page.
            generator.connect(SpaceServiceConfig(server.url))
            assertTrue(opened.single().startsWith("${server.url}/oauth/auth?"))

            // a signed-in account (as a finished login leaves it) is one service instance
            val account = SpaceAccount("Jane", "Doe", "jdoe", "Acme", null, server.url, Clock.System.now().epochSeconds, null)
            // The token is stored as an OAuthSecureToken JSON under the account id and the
            // provider's name, so requests to the projects API carry "Bearer a1".
            keychain.writeToKeychain(account.id, jsonx.encodeToString(OAuthSecureToken.serializer(), OAuthSecureToken(OAuth2Token("a1", "r1", "Bearer"))), space.providerName())
            val cache = CacheManagerImpl(File(dir, "space_projects.json").toOkioPath(), ListSerializer(RemoteProject.serializer()), defaultValue = emptyList())
            val projects = SpaceProjectSource(downloads, space, cache)
            // Loading the account makes the generator publish one service instance for its server
            // URL.
            space.tryLoadAccounts(listOf(account))
            waitFor { generator.serviceInstances.value.size == 1 }
            assertEquals(server.url, generator.serviceInstances.value.single().instanceUrl)

            waitFor { projects.projects.value.size == 2 }
            // Display paths join the project name with the repository name, for example Acme/api,
            // and remoteUrl is the httpUrl from the repository call.
            assertEquals(listOf("Acme/api", "Acme/web"), projects.projects.value.map { it.displayPath })
            assertEquals("https://git.acme.example/ACME/api.git", projects.projects.value[0].remoteUrl)

            // Disconnecting by account id removes the instance.
            generator.disconnect(account.id)
            waitFor { generator.serviceInstances.value.isEmpty() }
        }
    }

    @Test
    fun `the Datalore service stays connected across restarts until disconnected`() = runBlocking<Unit> {
        val file = File(dir, ".storage.json")
        val storage = StorageManagerImpl(file)
        val datalore = DataloreServiceGeneratorImpl(storage)
        datalore.connect(DataloreServiceConfig())
        waitFor { datalore.serviceInstances.value.size == 1 }
        // Accepts either JSON spacing, and runCatching turns a failed read into false, so polling
        // continues until the flag is written.
        waitFor { runCatching { "\"dataloreConnected\": true" in file.readText() || "\"dataloreConnected\":true" in file.readText() }.getOrDefault(false) }
        // the next start reads the file: let a write in progress (truncate, then write) end first
        storage.coroutineContext.job.cancelAndJoin()
        // A generator over a new StorageManagerImpl on the same file comes back connected from
        // what was stored.
        val restarted = DataloreServiceGeneratorImpl(StorageManagerImpl(file))
        waitFor { restarted.serviceInstances.value.size == 1 }

        // The Datalore instance is disconnected by the id "Datalore".
        restarted.disconnect("Datalore")
        waitFor { restarted.serviceInstances.value.isEmpty() }
    }
}
