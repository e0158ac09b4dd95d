/*
 * Parses a sample JSON feed with a capability set and an OS filter, then checks which entries
 * survive and how includes, patches, services, properties and translation URLs come out. Further
 * tests cover four more cases: round-tripping a feed item through jsonx, the whole document
 * failing when entries is malformed, requirements checked against capabilities, and name ordering
 * of entries that share a quality order.
 */
package com.jetbrains.toolbox.feed

import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.datamodel.jsonx
import com.jetbrains.toolbox.feed.logic.AuthenticatorDefaults
import com.jetbrains.toolbox.feed.logic.compareRemoteFeedItemByNameAndVersion
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue

class JsonFeedParserTest {
    /**
     * Builds one entry's JSON with a single package. The id also prefixes the name, and os and
     * requirements vary per call so the shared feed can hold entries that the filters drop.
     */
    private fun entry(id: String, build: String, os: String = "linux", requirements: String = "{}") = """
        {"id": "$id", "name": "$id tool", "version": "1.0", "build": "$build",
         "quality": {"name": "Release", "order_value": 10},
         "package": {"os": "$os", "type": "tar.gz", "url": "https://downloads.test/$id-$build.tar.gz", "size": 42,
                     "checksums": [{"alg": "sha-256", "value": "ab"}], "requirements": $requirements}}"""

    /**
     * A 1.1 is the only linux entry with no requirements. A 1.2 targets windows, B needs
     * toolbox_version of at least 3.0, and C lacks most fields. The second include has an empty
     * URL, and one property has an empty key.
     */
    private val feed = """
        {"feed_generation_time": "2024-01-02T03:04:05",
         "feeds": [{"url": "https://feeds.test/more.feed", "auth": {"source": "enterprise", "token_type": "access_token"}}, {"url": ""}],
         "entries": [${entry("A", "1.1")}, ${entry("A", "1.2", os = "windows")},
                     ${entry("B", "2.0", requirements = """{"toolbox_version": {"min": "3.0"}}""")},
                     {"id": "C", "name": "broken"}],
         "patches": [{"id": "A", "from": "1.0", "to": "1.1", "os": "linux", "format": "intellij_patch",
                      "url": "https://downloads.test/A.patch", "size": 7}],
         "services": [{"id": "space", "name": "Space"}],
         "properties": [{"key": "k", "value": "v"}, {"key": "", "value": "x"}],
         "i18n": {"gettext_po_urls": {"de": "https://po.test/de.po"}}}"""

    @Test
    fun `a feed document parses into items, patches, services and includes`() {
        // The builder block sets the capabilities used for requirement checks and the predicate
        // applied to each package's OS string.
        val parser = JsonFeedParser {
            capabilities = Capabilities(mapOf("toolbox_version" to "2.0"))
            osFilter = { it == "linux" }
        }
        val parsed = parser.parse(jsonx.parseToJsonElement(feed).jsonObject)

        assertEquals("2024-01-02T03:04:05", parsed.feedGenerationTime)
        // other OS, unmet requirement and the malformed entry are dropped
        assertEquals(listOf(ApplicationType("A") to BuildNumber("1.1")), parsed.feedItems.map { it.applicationType to it.build })
        val item = parsed.feedItems.single()
        assertEquals(listOf(RemoteChecksum("sha-256", "ab")), item.`package`.checksums)
        assertEquals(RemoteOs.Linux, item.`package`.os)
        // Only the include with a URL is kept, and its enterprise auth source becomes the
        // Enterprise authenticator.
        assertEquals(listOf(FeedLocation("https://feeds.test/more.feed", AuthenticatorDefaults.Enterprise)), parsed.includedFeeds)
        val patch = parsed.patches.single()
        assertEquals(BuildNumber("1.0") to BuildNumber("1.1"), patch.buildFrom to patch.buildTo)
        assertEquals(PatchFormat.IntelliJ, patch.format)
        assertEquals(listOf("space"), parsed.services.map { it.id })
        assertEquals("v", parsed.properties["k"])
        // A property with an empty key is not stored.
        assertEquals(null, parsed.properties[""])
        assertEquals(mapOf("de" to "https://po.test/de.po"), parsed.poUrls)
    }

    @Test
    fun `feed item JSON written to disk reads back the same`() {
        val item = jsonx.decodeFromString(RemoteFeedItem.serializer(), entry("A", "1.1"))
        assertEquals(item, jsonx.decodeFromString(RemoteFeedItem.serializer(), jsonx.encodeToString(RemoteFeedItem.serializer(), item)))
    }

    @Test
    fun `a feed whose entries are not an array fails as a whole`() {
        // A single malformed entry is only skipped, as above, but an entries value that is an
        // object instead of an array makes parse throw.
        assertFailsWith<IllegalArgumentException> {
            JsonFeedParser {}.parse(JsonObject(mapOf("entries" to jsonx.parseToJsonElement("{}"))))
        }
    }

    @Test
    fun `requirements are checked against capabilities`() {
        val caps = Capabilities(mapOf("toolbox_version" to "2.1.5", "os" to "linux"))
        fun issues(json: String) = caps.checkCompatibilityIssues(jsonx.parseToJsonElement(json).jsonObject)
        // With toolbox_version 2.1.5 the range from 2.1 to 2.2 is met, and a plain string equal to
        // the capability is met. A max of 2.1 fails, an os outside one_of fails, and a key with no
        // capability counts as one issue.
        assertTrue(issues("""{"toolbox_version": {"min": "2.1", "max": "2.2"}, "os": "linux"}""").isEmpty())
        assertEquals(1, issues("""{"toolbox_version": {"max": "2.1"}}""").size)
        assertEquals(1, issues("""{"os": {"one_of": ["windows", "mac"]}}""").size)
        assertEquals(1, issues("""{"glibc": {"min": "2.17"}}""").size)
    }

    @Test
    fun `same-order entries are sorted by name`() {
        val items = listOf("B", "A").map { jsonx.decodeFromString(RemoteFeedItem.serializer(), entry(it, "1.0")) }
        // Both entries share quality and version, so the comparator orders them by name.
        assertEquals(listOf("A tool", "B tool"), items.sortedWith(compareRemoteFeedItemByNameAndVersion).map { it.name })
    }
}
