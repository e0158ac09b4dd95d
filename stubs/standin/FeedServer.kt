// Part of the stand-in servers (see StandIns.kt): the tool feed and download server. The feed is
// built from the tool archives in <data>/tools, named <id>_<version>_<build>_<os>.<type> (type
// tar.gz, zip or dmg), with size and SHA-256 taken from the file, the product code from a
// product-info.json at the archive's top, release notes from a .html file
// of the same name, a licence agreement from a .license.html file, further fields of a tool's entries
// from <data>/tools/<id>.json, .po translations from <data>/po/<language tag>.po. Between two builds of a
// tar.gz tool it makes a patch (a shell script run by the program with the installed copy's folder,
// kept in <data>/patches) that writes the files that differ and deletes the ones that are gone. Feeds are XZ-compressed JSON in a CMS signature
// made with a certificate of the stand-in CA. The public feed lists the services in <data>/services.json.
package standin

import java.io.ByteArrayOutputStream
import java.io.File
import java.security.MessageDigest
import java.time.LocalDateTime
import java.time.ZoneOffset
import java.time.temporal.ChronoUnit
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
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

class FeedServer(private val dataDir: File, certificates: Certificates, private val baseUrl: String, private val serverUrl: () -> String = { baseUrl }) {
    private val signer = certificates.issue("Stand-in feed signer")
    private val caCert = certificates.caCert
    private val archive = Regex("""(.+?)_([^_]+)_([^_]+)_(linux|mac|windows)\.(tar\.gz|zip|dmg)""")

    val toolsDir get() = File(dataDir, "tools")
    val poDir get() = File(dataDir, "po")
    val patchesDir get() = File(dataDir, "patches")

    /** The public feed lists the tools; every other feed name is served empty. */
    fun signedFeed(name: String): ByteArray = sign(xz(feedJson(withTools = name.startsWith("public-feed")).toString().toByteArray()))

    fun feedJson(withTools: Boolean): JsonObject = buildJsonObject {
        val files = if (withTools) toolsDir.listFiles().orEmpty().sortedBy { it.name } else emptyList()
        put("feed_generation_time", LocalDateTime.now(ZoneOffset.UTC).truncatedTo(ChronoUnit.SECONDS).toString())
        put("entries", JsonArray(files.mapNotNull { file -> archive.matchEntire(file.name)?.let { entry(file, it.destructured) } }))
        val tars = files.mapNotNull { f -> archive.matchEntire(f.name)?.destructured?.takeIf { it.component5() == "tar.gz" }?.let { f to it } }
        val pairs = tars.groupBy { (_, p) -> p.component1() + "_" + p.component4() }.values.flatMap { builds ->
            builds.sortedWith { a, b -> compareBuilds(a.second.component3(), b.second.component3()) }.zipWithNext()
        }
        put("patches", JsonArray(pairs.map { (from, to) -> patch(from.first, to.first, from.second.component3(), to.second) }))
        // the services (Space, Datalore) that the Services tab lists, from <data>/services.json
        File(dataDir, "services.json").takeIf { withTools && it.isFile }?.let { put("services", Json.parseToJsonElement(it.readText())) }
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
        // A version ending in "-EAP" (e.g. 1.2-EAP) is an early-access build: a quality after release.
        val eap = version.endsWith("-EAP", ignoreCase = true)
        putJsonObject("quality") { put("name", if (eap) "eap" else "release"); put("order_value", if (eap) 20000 else 10000) }
        // Each version is its own major version (newer is higher), so that every version of a tool is listed.
        putJsonObject("major_version") { put("name", version); put("order_value", version.substringBefore('-').split('.').fold(0) { acc, p -> acc * 1000 + (p.toIntOrNull() ?: 0) }) }
        File(file.path.substringBeforeLast(".$type") + ".html").takeIf { it.isFile }?.let {
            putJsonObject("whats_new") {
                put("full_html", it.readText())
                putJsonObject("link") { put("url", "$baseUrl/toolbox/tools/${it.name}"); put("text", "Release notes") }
            }
        }
        // An archive with a product-info.json is an IntelliJ-platform product with that product code.
        if (type == "tar.gz") readTarGz(file)["product-info.json"]?.let { Regex(""""productCode"\s*:\s*"([^"]+)"""").find(String(it.data)) }?.let {
            putJsonObject("intellij_platform") { put("product_code", it.groupValues[1]) }
        }
        File(file.path.substringBeforeLast(".$type") + ".license.html").takeIf { it.isFile }?.let {
            putJsonObject("license_agreement") { put("full_html", it.readText()) }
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
        // More fields for every build of a tool (e.g. "intellij_platform") from <data>/tools/<id>.json, "{server}" read as
        // the enterprise server's address (e.g. the plugin repository that the program's plugins proxy forwards to).
        File(toolsDir, "$id.json").takeIf { it.isFile }?.let { extra -> Json.parseToJsonElement(extra.readText().replace("{server}", serverUrl())).jsonObject.forEach { (k, v) -> put(k, v) } }
    }

    private fun patch(fromArchive: File, toArchive: File, from: String, parts: MatchResult.Destructured) = buildJsonObject {
        val (id, _, to, os) = parts
        val file = File(patchesDir.apply { mkdirs() }, "${id}_${from}_${to}_$os.patch.sh")
        if (!file.exists()) file.writeText(patchScript(readTarGz(fromArchive), readTarGz(toArchive)))
        put("id", id)
        put("from", from)
        put("to", to)
        put("os", os)
        put("format", "intellij_patch")
        put("url", "$baseUrl/toolbox/patches/${file.name}")
        put("size", file.length())
        putJsonArray("checksums") { add(checksum(file)) }
        putJsonArray("command") { add("/bin/sh") }
    }

    private class Entry(val mode: Int, val data: ByteArray)

    /** The regular files of a tar.gz, by path without the top folder (the feed strips one level). */
    private fun readTarGz(file: File): Map<String, Entry> {
        val tar = java.util.zip.GZIPInputStream(file.inputStream()).use { it.readBytes() }
        val entries = mutableMapOf<String, Entry>()
        var pos = 0
        while (pos + 512 <= tar.size && tar[pos] != 0.toByte()) {
            fun field(from: Int, len: Int) = String(tar, pos + from, len, Charsets.UTF_8).trimEnd('\u0000', ' ')
            val name = listOf(field(345, 155), field(0, 100)).filter { it.isNotEmpty() }.joinToString("/")
            val size = field(124, 12).trim().toLong(8).toInt()
            val type = tar[pos + 156].toInt().toChar()
            if (type == '0' || type == '\u0000') {
                entries[name.substringAfter('/')] = Entry(field(100, 8).trim().toInt(8), tar.copyOfRange(pos + 512, pos + 512 + size))
            }
            pos += 512 + (size + 511) / 512 * 512
        }
        return entries
    }

    private fun patchScript(from: Map<String, Entry>, to: Map<String, Entry>) = buildString {
        appendLine("#!/bin/sh")
        appendLine("# Run by the program as: sh <this file> <folder of the installed copy>")
        appendLine("set -e")
        appendLine("cd \"$1\"")
        (from.keys - to.keys).forEach { appendLine("rm -f '$it'") }
        to.filter { (path, entry) -> from[path]?.data?.contentEquals(entry.data) != true }.forEach { (path, entry) ->
            appendLine("mkdir -p \"$(dirname '$path')\"")
            appendLine("base64 -d > '$path' <<'END_OF_FILE'")
            appendLine(java.util.Base64.getMimeEncoder(76, "\n".toByteArray()).encodeToString(entry.data))
            appendLine("END_OF_FILE")
            appendLine("chmod ${Integer.toOctalString(entry.mode and 0x1ff)} '$path'")
        }
    }

    private fun compareBuilds(a: String, b: String): Int {
        val x = a.split('.').map { it.toIntOrNull() ?: 0 }
        val y = b.split('.').map { it.toIntOrNull() ?: 0 }
        return x.zip(y).map { (i, j) -> i.compareTo(j) }.firstOrNull { it != 0 } ?: x.size.compareTo(y.size)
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
