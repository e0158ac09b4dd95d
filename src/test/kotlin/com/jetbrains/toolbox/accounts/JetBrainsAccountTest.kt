/*
 * Tests JetBrainsAccountProviderImpl without a browser. A manual login yields the authorization
 * URL, and tokens are then passed to handle() directly with a hand-built unsigned ID token, so
 * accounts come from that token's claims. The active account is tracked both by the provider's
 * flow and by the jba.active field of a TestSettingsManager. The active() helper waits until the
 * two agree. A second test feeds a small XML document to JetBrainsAccountConfig and checks the
 * endpoints it extracts.
 */
package com.jetbrains.toolbox.accounts

import com.jetbrains.toolbox.ProgressManager
import com.jetbrains.toolbox.accounts.oauth.client.SecurityCodeProvider
import com.jetbrains.toolbox.accounts.oauth.jba.JetBrainsAccountConfig
import com.jetbrains.toolbox.accounts.oauth.jba.JetBrainsAccountProviderImpl
import com.jetbrains.toolbox.datamodel.OAuth2Token
import com.jetbrains.toolbox.intellij.IntellijPreferenceManager
import java.util.Base64
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.datetime.Clock
import name.kropp.kotlinx.gettext.Gettext

class JetBrainsAccountTest {
    /**
     * Set in init, so the property is in place before the test builds IntellijPreferenceManager.
     */
    init {
        // the IDEs' shared user id goes to Java preferences; keep them in a temp dir
        System.setProperty("java.util.prefs.userRoot", tempDir().path)
    }

    /**
     * Builds a JWT-shaped string: a base64url header with alg none, base64url claims for sub,
     * email and a name equal to the email's part before '@', and a literal sig part that is no
     * real signature.
     */
    private fun idToken(sub: String, email: String): String {
        fun b64(s: String) = Base64.getUrlEncoder().withoutPadding().encodeToString(s.toByteArray())
        return "${b64("""{"alg":"none"}""")}.${b64("""{"sub":"$sub","email":"$email","name":"${email.substringBefore('@')}"}""")}.sig"
    }

    @Test
    fun `a login becomes the active account, switching and logging out move the active one`() = runBlocking<Unit> {
        val dir = tempDir()
        val settings = TestSettingsManager()
        val jba = JetBrainsAccountProviderImpl(
            settings, IntellijPreferenceManager(), fake(), testStatistics(dir), ClientProvider(Clock.System, SecurityCodeProvider()),
            MemoryKeychain(), TestDownloadManager(dir), fake(), ProgressManager(), Clock.System, Gettext.fallback,
        )
        // a manual login only hands out the URL, whose redirect is the callback page
        val url = jba.initiateLogin(manual = true)
        assertEquals(url, jba.authState.value)
        assertEquals(true, "redirect_uri=https%3A%2F%2Faccount.jetbrains.com%2Foauth2%2Fide%2Fcallback" in url)
        val config = AuthConfiguration(emptyMap(), emptyMap(), authUrl = url, tokenUrl = url, baseUrl = url)

        // Passes tokens straight to handle() inside a session. The access and refresh tokens are
        // tagged with sub, the refresh expiry is 30 × 86400 seconds, and the ID token carries sub
        // and email.
        suspend fun login(sub: String, email: String) = jba.withSession {
            jba.handle(OAuth2Token("a-$sub", "r-$sub", "Bearer", refreshExpiresIn = 30L * 86400, idToken = idToken(sub, email)), config)
        }
        // Polls every 10 ms, for up to 60 seconds, until the provider's active account id equals
        // the id saved in settings, then returns that account's email.
        suspend fun active() = withTimeout(60_000) {
            while (jba.activeAccount.value?.id != settings.settings.value.jba.active) delay(10)
            jba.activeAccount.value?.email
        }

        login("u1", "ann@example.test")
        login("u2", "bob@example.test")
        // The most recent login becomes the active account.
        assertEquals("bob@example.test", active())
        // The authorization header must be Bearer followed by the ID token, not by the access
        // token.
        assertEquals("Bearer ${jba.withSession { jba.getToken("u2") }.idToken}", jba.withSession { jba.getToken("u2") }.authorizationHeader)

        jba.withSession { jba.switchAccount("u1") }
        assertEquals("ann@example.test", active())

        // Logging out the active account removes it from the list and makes the remaining account
        // active.
        jba.logout("u1")
        assertEquals("bob@example.test", active())
        assertEquals(listOf("u2"), jba.accounts.value.map { it.id })
    }

    @Test
    fun `the account config names the endpoints used for login and tokens`() {
        val config = JetBrainsAccountConfig(ProgressManager(), TestSettingsManager(), TestDownloadManager(tempDir()))
        // The endpoints are read from the authEndpoint and tokenEndpoint elements of the XML.
        val urls = config.getOAuthUrlFromConfig(
            "<config><authEndpoint>https://sso.example/auth</authEndpoint><tokenEndpoint>https://sso.example/token</tokenEndpoint></config>".toByteArray()
        )
        assertEquals("https://sso.example/auth", urls.authUrl)
        assertEquals("https://sso.example/token", urls.tokenUrl)
        // The XML holds no redirect element, so the config must supply the toolbox-scheme redirect
        // URI itself.
        assertEquals("jetbrains://toolbox/jba/auth", urls.redirectUri)
    }
}
