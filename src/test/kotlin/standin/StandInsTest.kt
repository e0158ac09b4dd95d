package standin

import com.jetbrains.toolbox.SignatureManager
import com.jetbrains.toolbox.datamodel.jsonx
import com.jetbrains.toolbox.feed.JsonFeedParser
import java.io.File
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.decodeFromStream
import com.jetbrains.toolbox.CertificateManagerContext
import com.jetbrains.toolbox.DownloadResult
import com.jetbrains.toolbox.DownloadSessionImpl
import com.jetbrains.toolbox.SettingsManager
import com.jetbrains.toolbox.UIGlobalState
import com.jetbrains.toolbox.datamodel.ProxySettings
import com.jetbrains.toolbox.datamodel.ProxyType
import com.jetbrains.toolbox.datamodel.SelfSettings
import kotlin.test.AfterTest
import com.jetbrains.toolbox.RemoteFeed
import com.jetbrains.toolbox.accounts.Account
import com.jetbrains.toolbox.accounts.AccountManager
import com.jetbrains.toolbox.accounts.AccountProvider
import com.jetbrains.toolbox.accounts.AuthEvent
import com.jetbrains.toolbox.accounts.SecureAccountToken
import com.jetbrains.toolbox.datamodel.UILanguage
import com.jetbrains.toolbox.datamodel.UISettings
import com.jetbrains.toolbox.i18n.I18nManager
import com.jetbrains.toolbox.manager.DownloadManager
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlin.test.assertIs
import com.jetbrains.toolbox.accounts.AuthConfiguration
import com.jetbrains.toolbox.accounts.ClientProvider
import com.jetbrains.toolbox.accounts.JetBrainsAccountSecureToken
import com.jetbrains.toolbox.accounts.oauth.client.SecurityCodeProvider
import com.jetbrains.toolbox.accounts.oauth.jba.parseOIDCToken
import com.jetbrains.toolbox.toOAuthResponse
import java.net.URI
import kotlinx.datetime.Clock
import okhttp3.Request
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.runBlocking
import okhttp3.tls.HandshakeCertificates
import org.tukaani.xz.XZInputStream

class StandInsTest {
    /**
     * Each test instance gets its own copy of the tools and po data, read from a path relative to
     * the working directory.
     */
    private val data = Files.createTempDirectory("standin").toFile().also {
        File("stubs/standin/data/tools").copyRecursively(File(it, "tools"))
        File("stubs/standin/data/po").copyRecursively(File(it, "po"))
    }
    private val standIns = StandIns(data, 0)

    // the program's own settings and download session, pointed at the stand-ins by its proxy settings
    private val settingsManager = object : SettingsManager, CoroutineScope by CoroutineScope(Dispatchers.IO) {
        override var proxyPassword = ""
        // The UI language is German, which the translation test's expected text relies on.
        override val settings = MutableStateFlow(
            SelfSettings(proxy = ProxySettings(enabled = true, type = ProxyType.HTTP, host = "127.0.0.1", port = standIns.proxyPort), ui = UISettings(language = UILanguage.DE))
        )
    }
    private val session = run {
        // Only StandIns' CA certificate is added and no platform roots, so a server whose
        // certificate it did not sign fails the TLS handshake.
        val trust = HandshakeCertificates.Builder().addTrustedCertificate(standIns.certificates.caCert).build()
        DownloadSessionImpl(settingsManager, CertificateManagerContext(trust.sslSocketFactory(), trust.trustManager), UIGlobalState(), null)
    }

    /**
     * This is a getter, so every read downloads the feed again.
     */
    private val signedFeed get() = get("https://download.jetbrains.com/toolbox/feeds/v1/public-feed.feed.xz.signed?uuid=1&build=Toolbox-1")

    /**
     * The signature is checked with the same CA certificate before the payload is used. Only then
     * is the payload unpacked from XZ, decoded as JSON and parsed, with an OS filter that accepts
     * only "linux".
     */
    private fun parse(signed: ByteArray) = SignatureManager(listOf(standIns.certificates.caCert)).consumeAndVerify(signed.inputStream()) {
        JsonFeedParser { osFilter = { it == "linux" } }.parse(XZInputStream(it).use { s -> jsonx.decodeFromStream<JsonObject>(s) })
    }

    /**
     * Blocks on the download, fails the test unless the result is Downloaded, and returns the
     * pair's second value.
     */
    private fun get(url: String) = runBlocking { session.getAsync(url, 10_000_000L, null) }.also { assertIs<DownloadResult.Downloaded>(it.first) }.second

    @AfterTest
    fun stop() = standIns.stop()

    @Test
    fun `the feed and the tools come signed through the proxy and parse into feed items`() {
        run {

            val signed = signedFeed
            val feed = parse(signed)
            // The expected builds come from the copied tools data, in feed order; the last item's
            // package is then fetched.
            assertEquals(listOf("1.0.1", "1.1.1"), feed.feedItems.map { it.build.value })
            val item = feed.feedItems.last()
            // The package size named in the feed must equal the number of bytes served for its
            // URL.
            assertEquals(item.`package`.size, get(item.`package`.url).size.toLong())
        }
    }

    @Test
    fun `the feed's translation is downloaded and translates the UI`() {
        val i18n = I18nManager(settingsManager)
        // fileDownloader throws if it is read, so the test fails should the translation download
        // take that path.
        val downloads = object : DownloadManager, CoroutineScope by CoroutineScope(Dispatchers.IO) {
            override val downloadDirectory = data
            override fun createSession() = session
            override fun cleanupDownloadDirectory(force: Boolean) {}
            override val networkDownloadTimeout = 10.seconds
            override val fileDownloader get() = error("not used")
        }
        val accounts = object : AccountManager, CoroutineScope by CoroutineScope(Dispatchers.IO) {
            override val providers = emptyList<AccountProvider<Account, SecureAccountToken>>()
            override val authEvent = MutableSharedFlow<AuthEvent>()
            override fun canHandle(uri: URI) = false
            override suspend fun handle(uri: URI) {}
        }
        // Before the download, tr returns the English text unchanged.
        assertEquals("Open Toolbox", i18n.tr("Open Toolbox"))
        // Only the feed's poUrls are passed on; the other lists of the RemoteFeed are empty.
        runBlocking { i18n.downloadFeedLocalization(RemoteFeed(emptyList(), emptyList(), emptyList(), parse(signedFeed).poUrls), downloads, accounts) }
        // After the download, the same call returns the German translation.
        assertEquals("Toolbox öffnen", i18n.tr("Open Toolbox"))
    }

    @Test
    fun `a sign-in through the stand-in yields tokens with the user in the id token`() {
        // The client uses the system clock and the public OAuth URLs, which the proxy settings
        // route to StandIns.
        val client = ClientProvider(Clock.System, SecurityCodeProvider()).createClient(
            AuthConfiguration(
                authParams = mapOf("client_id" to "c", "response_type" to "code"), tokenParams = mapOf("client_id" to "c", "grant_type" to "authorization_code"),
                authUrl = "https://oauth.account.jetbrains.com/oauth2/auth", redirectUrl = "jetbrains://toolbox/jba/auth",
                tokenUrl = "https://oauth.account.jetbrains.com/oauth2/token", baseUrl = "https://oauth.account.jetbrains.com",
            )
        )
        // the browser's part: the form is sent with an e-mail address and the redirect is not followed
        val redirect = session.httpClient.newBuilder().followRedirects(false).build()
            .newCall(Request.Builder().url(client.authUrl + "&email=ann%40example.test").build()).execute().use { it.header("Location")!! }
        // runBlocking takes the session itself as the coroutine context of the code-to-token
        // exchange.
        val token = runBlocking(session) { client.fetchFromCode(URI(redirect).toOAuthResponse()) }
        // The e-mail address sent with the form must come back in the ID token, which ties the
        // code to that user.
        assertEquals("ann@example.test", parseOIDCToken(JetBrainsAccountSecureToken(token, token.idToken!!)).email)
    }
}
