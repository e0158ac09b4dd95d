// Part of the stand-in servers (see StandIns.kt): the tool feed and download server. The feed is
// built from the tool archives in <data>/tools, named <id>_<version>_<build>_<os>.<type> (type
// tar.gz, zip or dmg), with size and SHA-256 taken from the file, release notes from a .html file
// of the same name, patches from files <id>_<from build>_<to build>_<os>.patch.jar and .po
// translations from <data>/po/<language tag>.po. Feeds are XZ-compressed JSON in a CMS signature
// made with a certificate of the stand-in CA.
package standin

import java.io.ByteArrayOutputStream
import java.io.File
import java.security.MessageDigest
import java.time.LocalDateTime
import java.time.ZoneOffset
import java.time.temporal.ChronoUnit
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject
import org.bouncycastle.cert.jcajce.JcaCertStore
import org.bouncycastle.cms.CMSProcessableByteArray
import org.bouncycastle.cms.CMSSignedDataGenerator
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder
import org.tukaani.xz.LZMA2Options
import org.tukaani.xz.XZOutputStream

class FeedServer(private val dataDir: File, certificates: Certificates, private val baseUrl: String) {
    private val signer = certificates.issue("Stand-in feed signer")
    private val caCert = certificates.caCert
    private val archive = Regex("""(.+?)_([^_]+)_([^_]+)_(linux|mac|windows)\.(tar\.gz|zip|dmg)""")
    private val patch = Regex("""(.+?)_([^_]+)_([^_]+)_(linux|mac|windows)\.patch\.jar""")

    val toolsDir get() = File(dataDir, "tools")
    val poDir get() = File(dataDir, "po")

    /** The public feed lists the tools; every other feed name is served empty. */
    fun signedFeed(name: String): ByteArray = sign(xz(feedJson(withTools = name.startsWith("public-feed")).toString().toByteArray()))

    fun feedJson(withTools: Boolean): JsonObject = buildJsonObject {
        val files = if (withTools) toolsDir.listFiles().orEmpty().sortedBy { it.name } else emptyList()
        put("feed_generation_time", LocalDateTime.now(ZoneOffset.UTC).truncatedTo(ChronoUnit.SECONDS).toString())
        put("entries", JsonArray(files.mapNotNull { file -> archive.matchEntire(file.name)?.let { entry(file, it.destructured) } }))
        put("patches", JsonArray(files.mapNotNull { file -> patch.matchEntire(file.name)?.let { patch(file, it.destructured) } }))
        putJsonObject("i18n") {
            putJsonObject("gettext_po_urls") {
                poDir.listFiles { f -> f.name.endsWith(".po") }.orEmpty().forEach { put(it.name.removeSuffix(".po"), "$baseUrl/toolbox/po/${it.name}") }
            }
        }
    }

    private fun entry(file: File, parts: MatchResult.Destructured) = buildJsonObject {
        val (id, version, build, os, type) = parts
        put("id", id)
        put("name", id.replace('-', ' '))
        put("version", version)
        put("build", build)
        put("released", LocalDateTime.ofEpochSecond(file.lastModified() / 1000, 0, ZoneOffset.UTC).toString())
        putJsonObject("quality") { put("name", "release"); put("order_value", 0) }
        File(file.path.substringBeforeLast(".$type") + ".html").takeIf { it.isFile }?.let {
            putJsonObject("whats_new") {
                put("full_html", it.readText())
                putJsonObject("link") { put("url", "$baseUrl/toolbox/tools/${it.name}"); put("text", "Release notes") }
            }
        }
        putJsonObject("package") {
            put("os", os)
            put("type", type)
            put("url", "$baseUrl/toolbox/tools/${file.name}")
            put("size", file.length())
            putJsonArray("checksums") { add(checksum(file)) }
            put("strip_directories", 1)
            put("command", "bin/$id.sh")
        }
    }

    private fun patch(file: File, parts: MatchResult.Destructured) = buildJsonObject {
        val (id, from, to, os) = parts
        put("id", id)
        put("from", from)
        put("to", to)
        put("os", os)
        put("format", "intellij_patch")
        put("url", "$baseUrl/toolbox/tools/${file.name}")
        put("size", file.length())
        putJsonArray("checksums") { add(checksum(file)) }
    }

    private fun checksum(file: File) = buildJsonObject {
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input -> val buf = ByteArray(65536); while (true) { val n = input.read(buf); if (n < 0) break; digest.update(buf, 0, n) } }
        put("alg", "sha-256")
        put("value", digest.digest().joinToString("") { "%02x".format(it) })
    }

    private fun xz(data: ByteArray): ByteArray = ByteArrayOutputStream().also { out -> XZOutputStream(out, LZMA2Options()).use { it.write(data) } }.toByteArray()

    private fun sign(content: ByteArray): ByteArray {
        val (key, cert) = signer
        val generator = CMSSignedDataGenerator()
        generator.addSignerInfoGenerator(
            JcaSignerInfoGeneratorBuilder(JcaDigestCalculatorProviderBuilder().build()).build(JcaContentSignerBuilder("SHA256withRSA").build(key), cert)
        )
        generator.addCertificates(JcaCertStore(listOf(cert, caCert)))
        return generator.generate(CMSProcessableByteArray(content), true).encoded
    }
}
