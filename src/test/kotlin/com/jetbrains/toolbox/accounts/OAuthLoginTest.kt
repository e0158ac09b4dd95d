/*
 * Tests the browser-based OAuth login for Space accounts against a local test server. spaceServer
 * fakes the token, profile and organization endpoints. provider builds SpaceAccountProviderImpl
 * with a fake that records every URL it is asked to open. Each test reads the authorization URL
 * from that list, takes the PKCE challenge and state from its query, and feeds a redirect back to
 * the provider. The server reads the challenge through a lambda, so the test can set it after
 * initiateLogin has produced the URL.
 */
package com.jetbrains.toolbox.accounts

import com.jetbrains.toolbox.accounts.oauth.client.SecurityCodeProvider
import com.jetbrains.toolbox.accounts.oauth.space.SpaceAccountProviderImpl
import com.jetbrains.toolbox.accounts.oauth.space.SpaceDetailsProvider
import com.jetbrains.toolbox.util.sha256
import java.net.URI
import java.util.Base64
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import kotlinx.datetime.Clock
import name.kropp.kotlinx.gettext.Gettext

class OAuthLoginTest {
    /**
     * Turns a URL's raw query into a map of decoded values. Limit 2 keeps any '=' that sits inside
     * a value; a parameter with no '=' makes the destructuring throw.
     */
    private fun query(url: String) = URI(url).rawQuery.split('&').associate {
        val (k, v) = it.split('=', limit = 2); k to java.net.URLDecoder.decode(v, Charsets.UTF_8)
    }

    /**
     * The challenge is passed as a function and read on each token request, so the value set after
     * login started is the one compared, not the empty string present when the server was made.
     */
    private fun spaceServer(challenge: () -> String) = TestServer(mapOf(
        "/oauth/token" to { r ->
            val form = r.form
            when {
                // The code exchange succeeds only if the unpadded base64url SHA-256 of the posted
                // verifier equals the challenge (the S256 rule). A wrong code or verifier falls
                // through to the 400 invalid_grant reply.
                form["grant_type"] == "authorization_code" && form["code"] == "c0de" &&
                    Base64.getUrlEncoder().withoutPadding().encodeToString(sha256(form["code_verifier"]!!.toByteArray())) == challenge() ->
                    200 to """{"access_token":"a1","refresh_token":"r1","token_type":"Bearer","expires_in":30}"""
                // The refresh reply carries an empty refresh_token, which lets the first test show
                // that the stored refresh token is kept.
                form["grant_type"] == "refresh_token" && form["refresh_token"] == "r1" ->
                    200 to """{"access_token":"a2","refresh_token":"","token_type":"Bearer","expires_in":3600}"""
                else -> 400 to """{"error":"invalid_grant"}"""
            }
        },
        "/api/http/team-directory/profiles/me" to { r ->
            if (r.headers["authorization"] == "Bearer a1") 200 to """{"username":"jdoe","name":{"firstName":"Jane","lastName":"Doe"}}"""
            else 401 to "{}"
        },
        "/api/http/organization" to { _ -> 200 to """{"name":"Acme"}""" },
    ))

    /**
     * The fake records the first argument of each openUrl call into opened and returns Unit for
     * every call. Each provider gets its own temp directory.
     */
    private fun provider(opened: MutableList<String>, keychain: MemoryKeychain): SpaceAccountProviderImpl {
        val dir = tempDir()
        return SpaceAccountProviderImpl(
            ClientProvider(Clock.System, SecurityCodeProvider()), keychain, TestDownloadManager(dir),
            fake { name, args -> if (name == "openUrl") opened += args[0] as String; Unit },
            testStatistics(dir), fake(), Clock.System, SpaceDetailsProvider, Gettext.fallback,
        )
    }

    @Test
    fun `browser login exchanges the code with its PKCE verifier and a token near expiry is refreshed`() = runBlocking<Unit> {
        // Stays empty until the authorization URL is known.
        var challenge = ""
        spaceServer { challenge }.use { server ->
            val opened = mutableListOf<String>()
            val keychain = MemoryKeychain()
            val provider = provider(opened, keychain)

            provider.initiateLogin(server.url)
            val auth = query(opened.single())
            // Must be set before handle, because the token exchange compares against it.
            challenge = auth.getValue("code_challenge")
            assertEquals("S256", auth["code_challenge_method"])
            assertEquals("jetbrains://toolbox/space/auth", auth["redirect_uri"])

            // Plays the browser's redirect back, echoing the state taken from the authorization
            // URL.
            val redirect = URI("jetbrains://toolbox/space/auth?code=c0de&state=${auth["state"]}")
            assertTrue(provider.canHandle(redirect))
            provider.handle(redirect)

            val account = provider.accounts.value.single()
            assertEquals("Jane Doe", account.fullName)
            assertEquals("Acme", account.organizationName)
            // A completed login leaves no pending auth state behind.
            assertEquals(null, provider.authState.value)

            // expires in 30 s, so the next use refreshes it; the reply keeps the old refresh token
            val token = provider.withSession { provider.getToken(account.id) }
            // Only the refresh grant hands out a2, so this header proves a refresh took place.
            // Because that reply had an empty refresh token, r1 is still kept, and the single
            // keychain entry now stores the refreshed token.
            assertEquals("Bearer a2", token.authorizationHeader)
            assertEquals("r1", token.refreshToken)
            assertTrue(keychain.entries.values.single().contains("a2"))
        }
    }

    @Test
    fun `a redirect with a foreign state or after cancel adds no account`() = runBlocking<Unit> {
        var challenge = ""
        spaceServer { challenge }.use { server ->
            val opened = mutableListOf<String>()
            val provider = provider(opened, MemoryKeychain())
            provider.initiateLogin(server.url)
            challenge = query(opened.single()).getValue("code_challenge")

            // A state that was never issued must not produce an account.
            provider.handle(URI("jetbrains://toolbox/space/auth?code=c0de&state=forged"))
            assertTrue(provider.accounts.value.isEmpty())
            // the failed attempt ends the login, so even the right state is not taken any more
            val state = query(opened.single()).getValue("state")
            provider.handle(URI("jetbrains://toolbox/space/auth?code=c0de&state=$state"))
            assertTrue(provider.accounts.value.isEmpty())
            // No request ever reached the token endpoint, so both redirects were rejected before
            // any code exchange.
            assertFalse(server.requests.any { it.first == "/oauth/token" })
        }
    }
}
