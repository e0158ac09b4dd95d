/*
 * Tests enterprise setup end to end against local test servers. It covers an account created from
 * a preset authorization header, filtering the app feed by the server's allow-list, and accepting
 * a company config from an invitation link served over a self-signed certificate. It also covers a
 * PKCE browser login whose token requests are sent as JSON. configManager rewrites the shared
 * enterprise-config.json with the given JSON on each call, so each test starts from its own
 * config. Providers are polled for activeAccount because sign-in finishes in the background.
 */
package com.jetbrains.toolbox.enterprise

import com.jetbrains.tbe.config.machine.TbeMachineConfigFactory
import com.jetbrains.toolbox.ApplicationFeedDownloaderResult
import com.jetbrains.toolbox.BackgroundTaskScheduler
import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.CertificateManager
import com.jetbrains.toolbox.UIGlobalState
import com.jetbrains.toolbox.UIModalState
import com.jetbrains.toolbox.accounts.AccountManagerImpl
import com.jetbrains.toolbox.accounts.ClientProvider
import com.jetbrains.toolbox.accounts.MemoryKeychain
import com.jetbrains.toolbox.accounts.TestDownloadManager
import com.jetbrains.toolbox.accounts.TestServer
import com.jetbrains.toolbox.accounts.TestSettingsManager
import com.jetbrains.toolbox.accounts.fake
import com.jetbrains.toolbox.accounts.oauth.client.SecurityCodeProvider
import com.jetbrains.toolbox.accounts.tempDir
import com.jetbrains.toolbox.accounts.testStatistics
import com.jetbrains.toolbox.feed.ApplicationPackage
import com.jetbrains.toolbox.feed.ApplicationPackageType
import com.jetbrains.toolbox.feed.ApplicationType
import com.jetbrains.toolbox.feed.RemoteFeedItem
import com.jetbrains.toolbox.feed.RemoteOs
import com.jetbrains.toolbox.enterprise.filter.FeedFilterManagerImpl
import com.jetbrains.toolbox.datamodel.jsonx
import com.jetbrains.toolbox.util.sha256
import java.io.File
import java.util.Base64
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import java.net.URI
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.datetime.Clock
import name.kropp.kotlinx.gettext.Gettext
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate

class EnterpriseTest {
    private val dir = tempDir()
    private val downloads = TestDownloadManager(dir)
    private val certificates: CertificateManager = fake()

    private fun configManager(json: String) =
        EnterpriseConfigManagerImpl(certificates, File(dir, "enterprise-config.json").apply { writeText(json) })

    /**
     * A minimal remote item: only the type and build vary between items.
     */
    private fun item(type: String, build: String) = RemoteFeedItem(
        applicationType = ApplicationType(type), name = type, version = build, build = BuildNumber(build),
        `package` = ApplicationPackage(RemoteOs.Linux, ApplicationPackageType.Copy, "", 0),
    )

    @Test
    fun `an overridden authorization logs in and the feed keeps only the tools the server allows`() = runBlocking<Unit> {
        // Kept in a var so the second half can switch the reply to a failure.
        var toolsReply = 200 to """{"tools":[{"appType":"IDEA-U","build":"1.2"}]}"""
        TestServer(mapOf(
            "/api/users/me" to { r -> if (r.headers["authorization"] == "Bearer tok") 200 to """{"id":"u1","name":"Ann","email":"ann@acme.example"}""" else 403 to "{}" },
            "/api/tools" to { r -> if (r.headers["authorization"] == "Bearer tok" && "toolboxVersion=" in r.query) toolsReply else 403 to "{}" },
        )).use { server ->
            val config = configManager("""{"tbeServerUrl":"${server.url}","companyName":"Acme","overriddenAuthorization":"Bearer tok"}""")
            // Signs in with the overriddenAuthorization header from the config, with no browser
            // step.
            val provider = ToolboxEnterpriseAccountProviderImpl(
                downloads, MemoryKeychain(), fake(), fake(), Clock.System, config, testStatistics(dir),
                ClientProvider(Clock.System, SecurityCodeProvider()), Gettext.fallback,
            )
            // Checks every 20 ms, for up to a minute, until the provider has an account.
            withTimeout(60_000) { while (provider.activeAccount.value == null) delay(20) }
            assertEquals("Ann", provider.activeAccount.value!!.fullName)

            // The filter is given an account manager built around this provider.
            val accounts = AccountManagerImpl(File(dir, "accounts.json"), BackgroundTaskScheduler(downloads), listOf(provider), testStatistics(dir))
            val feeds = ApplicationFeedDownloaderResult(
                listOf(item("IDEA-U", "1.2"), item("IDEA-U", "1.1"), item("PyCharm-P", "1.2")), emptyList(), emptyList(), emptyMap(),
            )
            val filter = FeedFilterManagerImpl(downloads, accounts, config)
            // Only IDEA-U 1.2 is on the allow-list, so IDEA-U 1.1 and PyCharm-P 1.2 drop out.
            assertEquals(listOf("IDEA-U 1.2"), filter.filter(feeds).feedItems.map { "${it.applicationType} ${it.build}" })

            // an unreadable allow-list removes everything rather than letting all tools through
            toolsReply = 500 to "oops"
            // A 500 reply with a body that is not JSON leaves an empty feed.
            assertEquals(emptyList(), filter.filter(feeds).feedItems)
        }
    }

    @Test
    fun `an invitation link proposes the config that the company server confirms over its own certificate`() = runBlocking<Unit> {
        val cert = HeldCertificate.Builder().addSubjectAlternativeName("127.0.0.1").build()
        val ssl = HandshakeCertificates.Builder().heldCertificate(cert).build().sslContext()
        // Both replies are filled in once the server URL is known.
        var invite = ""
        var confirmed = ""
        TestServer(mapOf("/invite" to { _ -> 200 to invite }, "/api/machine-config" to { _ -> 200 to confirmed }), ssl).use { server ->
            val pem = cert.certificatePem().replace("\n", "\\n")
            invite = """{"tbeServerUrl":"${server.url}","companyName":"Acme","httpsTrustStore":["$pem"]}"""
            // The machine-config reply starts out equal to the invitation, so the server confirms
            // the link.
            confirmed = invite
            val config = configManager("{}")
            // An empty config file gives no solid config.
            assertNull(config.solidConfig.value)
            val ui = UIGlobalState()
            val invitations = EnterpriseInvitationManagerImpl(TestSettingsManager(), config, fake(), ui, Gettext.fallback)
            val link = URI("jetbrains://toolbox/enterprise/config?url=${server.url}/invite")
            assertTrue(invitations.canHandle(link))

            invitations.handle(link)
            // Handling the link puts a CandidateEnterpriseConfig modal state into ui, carrying the
            // proposed config.
            val proposal = assertIs<UIModalState.CandidateEnterpriseConfig>(ui.state.value).config
            assertEquals(server.url, proposal.config.tbeServerUrl)
            // Accepting stores the config, and done returns the UI to Normal. The file at
            // userConfigPath then names the server too.
            config.acceptConfigFromLink(proposal)
            invitations.done()
            assertEquals(UIModalState.Normal, ui.state.value)
            assertEquals(server.url, config.solidConfig.value?.tbeServerUrl)
            assertEquals(server.url, TbeMachineConfigFactory.fromConfigLocation(config.userConfigPath.toPath()).tbeServerUrl)

            // a company server that names another server makes the link void
            config.leaveOrganization()
            assertNull(config.solidConfig.value)
            // The company server now names another server, so handling the link proposes nothing
            // and the UI stays Normal.
            confirmed = invite.replace(server.url, "https://elsewhere.example")
            invitations.handle(link)
            assertEquals(UIModalState.Normal, ui.state.value)
        }
    }

    @Test
    fun `a browser login to the company server adds its account, refreshed over JSON`() = runBlocking<Unit> {
        // Set after the login URL has been opened and read.
        var challenge = ""
        TestServer(mapOf(
            "/api/login/token" to { r ->
                val body = jsonx.parseToJsonElement(r.body).jsonObject.mapValues { it.value.jsonPrimitive.content }
                // The same S256 check as in the Space test, but the verifier arrives in the JSON
                // field "verifier".
                val verified = Base64.getUrlEncoder().withoutPadding().encodeToString(sha256(body.getValue("verifier").toByteArray())) == challenge
                // The token expires in 10 s, so getToken below refreshes it.
                if (body["code"] == "c0de" && verified) 200 to """{"access_token":"t1","refresh_token":"r1","token_type":"Bearer","expires_in":10}"""
                else 400 to """{"error":"invalid_grant"}"""
            },
            "/api/login/refresh" to { r ->
                if (jsonx.parseToJsonElement(r.body).jsonObject["refresh_token"]?.jsonPrimitive?.content == "r1")
                    // Refresh succeeds only with r1, and it issues t2.
                    200 to """{"access_token":"t2","refresh_token":"r2","token_type":"Bearer","expires_in":3600}""" else 400 to "{}"
            },
            "/api/users/me" to { r -> if (r.headers["authorization"] == "Bearer t1") 200 to """{"id":"u1","name":"Ann"}""" else 403 to "{}" },
        )).use { server ->
            val config = configManager("""{"tbeServerUrl":"${server.url}","companyName":"Acme"}""")
            val opened = mutableListOf<String>()
            val provider = ToolboxEnterpriseAccountProviderImpl(
                downloads, MemoryKeychain(), fake { name, args -> if (name == "openUrl") opened += args[0] as String; Unit }, fake(),
                Clock.System, config, testStatistics(dir), ClientProvider(Clock.System, SecurityCodeProvider()), Gettext.fallback,
            )
            provider.initiateLogin(config.solidConfig.value!!)
            val auth = URI(opened.single())
            // The login page is /api/login on the company server.
            assertEquals("${server.url}/api/login", auth.toString().substringBefore('?'))
            // Splits each parameter at its first '=', so an '=' inside a value is kept.
            val query = auth.rawQuery.split('&').associate { it.substringBefore('=') to java.net.URLDecoder.decode(it.substringAfter('='), Charsets.UTF_8) }
            challenge = query.getValue("challenge")

            // Plays the redirect back with the state taken from the login URL.
            provider.handle(URI("jetbrains://toolbox/enterprise/auth?code=c0de&state=${query["state"]}"))
            withTimeout(60_000) { while (provider.activeAccount.value == null) delay(20) }
            assertEquals("Ann", provider.activeAccount.value!!.fullName)
            // The profile endpoint accepts only t1, so the account was loaded with the first
            // token. Here getToken gets t2 through the JSON refresh.
            assertEquals("Bearer t2", provider.withSession { provider.getToken("u1") }.authorizationHeader)
        }
    }
}
