package standin

import com.jetbrains.tbe.config.machine.TbeMachineConfigFactory
import com.jetbrains.toolbox.SignatureManager
import com.jetbrains.toolbox.datamodel.jsonx
import com.jetbrains.toolbox.feed.JsonFeedParser
import java.io.File
import java.net.InetSocketAddress
import java.net.Proxy
import java.nio.file.Files
import java.security.MessageDigest
import java.security.SignatureException
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.decodeFromStream
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.tls.HandshakeCertificates
import org.tukaani.xz.XZInputStream

class FeedStandInTest {
    @Test
    fun `the feed and the tools come signed through the proxy and parse into feed items`() {
        val data = Files.createTempDirectory("standin").toFile()
        File("stubs/standin/data/tools").copyRecursively(File(data, "tools"))
        val standIns = StandIns(data, 0)
        try {
            val trust = HandshakeCertificates.Builder().addTrustedCertificate(standIns.certificates.caCert).build()
            val client = OkHttpClient.Builder()
                .proxy(Proxy(Proxy.Type.HTTP, InetSocketAddress("127.0.0.1", standIns.proxyPort)))
                .sslSocketFactory(trust.sslSocketFactory(), trust.trustManager).build()
            fun get(url: String) = client.newCall(Request.Builder().url(url).build()).execute().use { it.body!!.bytes() }

            val signed = get("https://download.jetbrains.com/toolbox/feeds/v1/public-feed.feed.xz.signed?uuid=1&build=Toolbox-1")
            val feed = SignatureManager(listOf(standIns.certificates.caCert)).consumeAndVerify(signed.inputStream()) {
                JsonFeedParser { osFilter = { it == "linux" } }.parse(XZInputStream(it).use { s -> jsonx.decodeFromStream<JsonObject>(s) })
            }
            assertEquals(listOf("1.0.1", "1.1.1"), feed.feedItems.map { it.build.value })
            assertEquals(listOf("1.0.1" to "1.1.1"), feed.patches.map { it.buildFrom.value to it.buildTo.value })
            val item = feed.feedItems.last()
            val archive = get(item.`package`.url)
            assertEquals(item.`package`.size, archive.size.toLong())
            assertEquals(item.`package`.checksums.single().value, MessageDigest.getInstance("SHA-256").digest(archive).joinToString("") { "%02x".format(it) })
            assertEquals(true, item.whatsNew?.fullHtml?.contains("Release notes"))

            // the enterprise config it writes points the program at it and trusts its CA
            val config = TbeMachineConfigFactory.fromConfigLocation(File(data, "enterprise-config.json").toPath())
            assertEquals(listOf(standIns.certificates.caCert), config.httpsTrustStore)

            // a feed signed by a certificate the program does not trust is refused
            assertFailsWith<SignatureException> { SignatureManager(emptyList()).consumeAndVerify(signed.inputStream()) { } }
        } finally {
            standIns.stop()
        }
    }
}
