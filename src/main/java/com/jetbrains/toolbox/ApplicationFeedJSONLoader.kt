/*
 * Turns a signed, XZ-compressed JSON download into a FeedV1. parse hands the stream to the
 * signature manager, whose callback decompresses and decodes the JSON, checks that the top level
 * is an object and passes it to a JsonFeedParser that is set up once per loader.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.jsonx
import com.jetbrains.toolbox.feed.Capabilities
import com.jetbrains.toolbox.feed.FeedV1
import com.jetbrains.toolbox.feed.JsonFeedParser
import com.jetbrains.toolbox.feed.LinkUpdater
import com.jetbrains.toolbox.feed.logic.isValid
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.decodeFromStream
import org.tinylog.kotlin.Logger
import org.tukaani.xz.XZInputStream
import java.io.InputStream

/**
 * Loading and parsing applications feed from the JSON file
 */
class ApplicationFeedJSONLoader(private val signatures: SignatureManager, capabilities: Capabilities, linkUpdater: LinkUpdater) {

    /**
     * Reused by every parse call: the OS filter keeps entries for the running platform, invalid
     * feeds are dropped, and both locations and feeds go through the link updater.
     */
    private val feedParser = JsonFeedParser {
        this.capabilities = capabilities
        this.osFilter = ::acceptOS
        this.feedFilter = { it.isValid() }
        this.locationMapper = { linkUpdater.updateIfNeeded(it) }
        this.feedMapper = { linkUpdater.updateIfNeeded(it) }
    }

    fun parse(urlToLog: String, data: InputStream): FeedV1 {
        return signatures.consumeAndVerify(data) {
            val tree = try {
                XZInputStream(it).use { inp -> jsonx.decodeFromStream<JsonElement>(inp) }
            } catch (e: Throwable) {
                // Catches every Throwable, so XZ and JSON errors alike are logged and reported
                // through errorResult.
                Logger.debug(e, "Failed to parse JSON document. ${e.message}")
                errorResult("Failed to parse JSON. ${e.message}", e)
            }
            // A top-level array or primitive decodes without error but is still rejected here.
            if (tree !is JsonObject) {
                Logger.debug("Failed to parse JSON document: JSON Object was expected, but was $tree")
                errorResult("Failed to parse JSON document: JSON Object was expected")
            }

            feedParser.parse(tree).apply {
                Logger.debug("Parsed feed from $urlToLog: feed generation time: $feedGenerationTime, includes: ${includedFeeds.size}, items: ${feedItems.size}, services: ${services.size}, patches: ${patches.size}")
            }
        }
    }

}
