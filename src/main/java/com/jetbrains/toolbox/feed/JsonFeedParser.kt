/*
 * Turns one Toolbox feed JSON object into a FeedV1 by parsing its sections (included feeds,
 * entries, services, patches, properties and PO URLs) independently of one another. JsonFeedParser
 * holds filters, mappers and capabilities set in its configure block and passes them to
 * parseWholeFeed on every parse call. The section parsers log and skip bad elements rather than
 * failing. parseWholeFeed throws only when the includes, items or patches section fails as a
 * whole, or when services fails.
 */
package com.jetbrains.toolbox.feed

import com.jetbrains.toolbox.datamodel.asString
import com.jetbrains.toolbox.datamodel.jsonx as json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.slf4j.LoggerFactory

private val logger = LoggerFactory.getLogger("JsonFeedParserKt")

/**
 * Parses a single "snapshot" of Toolbox feed. This function favours partial success over exceptions, and logs parse errors.
 */
internal fun parseWholeFeed(
  wholeJson: JsonObject,
  capabilities: Capabilities?,
  locationMapper: (FeedLocation) -> FeedLocation,
  osFilter: (String) -> Boolean,
  feedFilter: (RemoteFeedItem) -> Boolean,
  feedMapper: (RemoteFeedItem) -> RemoteFeedItem
): FeedV1 {
  // Each section is wrapped in runCatching so one broken section does not stop the others from
  // being parsed; failures are collected below before anything is thrown.
  val includes = runCatching { parseIncludes(wholeJson, locationMapper) }
  val items = runCatching { parseRemoteFeedItems(
    wholeJson,
    capabilities,
    osFilter,
    feedFilter,
    feedMapper
  ) }
  val services = runCatching { parseServices(wholeJson) }
  val patches = runCatching { parseRemotePatches(wholeJson, capabilities, osFilter) }
  // Properties and PO URLs fall back to an empty map on any failure and never reach the error
  // list.
  val properties = runCatching { parseProperties(wholeJson) }.getOrNull() ?: emptyMap()
  val poUrls = runCatching { parsePoUrls(wholeJson) }.getOrNull() ?: emptyMap()

  // Only these three sections are counted: if items and patches both fail, the size is 2 and both
  // causes become suppressed exceptions of one IllegalArgumentException. Services are not in this
  // list, so services.getOrThrow below rethrows a services failure directly.
  val allErrors = listOf(includes, items, patches).mapNotNull { it.exceptionOrNull() }
  if (allErrors.size == 1) {
    throw IllegalArgumentException("Can't parse the whole feed json, see the cause", allErrors.single())
  } else if (allErrors.size > 1) {
    val e = IllegalArgumentException("Can't parse the whole feed json, see suppressed exceptions")
    for (error in allErrors) {
      e.addSuppressed(error)
    }
    throw e
  }

  // Past the checks above, includes, items and patches are all successes, so their getOrThrow
  // calls return values.
  return FeedV1(
    feedGenerationTime = wholeJson["feed_generation_time"].asString(),
    includedFeeds = includes.getOrThrow(),
    feedItems = items.getOrThrow(),
    services = services.getOrThrow(),
    patches = patches.getOrThrow(),
    properties = FeedProperties(properties),
    poUrls = poUrls
  )
}

/**
 * Parses feed documents with the filters and mappers set in [configure].
 */
class JsonFeedParser(configure: JsonFeedParser.() -> Unit) {
  /**
   * The defaults accept every OS and item and leave locations and items unchanged; null
   * capabilities skips requirement checks entirely.
   */
  var capabilities: Capabilities? = null
  var osFilter: (String) -> Boolean = { true }
  var feedFilter: (RemoteFeedItem) -> Boolean = { true }
  var locationMapper: (FeedLocation) -> FeedLocation = { it }
  var feedMapper: (RemoteFeedItem) -> RemoteFeedItem = { it }

  /**
   * configure runs after the property initializers above, so any value it assigns replaces the
   * default.
   */
  init {
    configure()
  }

  /**
   * The properties are read on each call, so changing them after construction affects later
   * parses.
   */
  fun parse(json: JsonObject): FeedV1 = parseWholeFeed(json, capabilities, locationMapper, osFilter, feedFilter, feedMapper)
}

/** The value under the path of [keys], or null where a step is missing or not an object. */
private operator fun JsonObject.get(vararg keys: String): JsonElement? =
  keys.fold(this as JsonElement?) { element, key -> (element as? JsonObject)?.get(key) }

/**
 * Single-key lookup on any element, giving null when the element is not an object; parseProperties
 * and parseRemotePatches use it on array elements.
 */
private operator fun JsonElement.get(key: String): JsonElement? = (this as? JsonObject)?.get(key)

private fun parseIncludes(wholeJson: JsonObject, locationMapper: (FeedLocation) -> FeedLocation): List<FeedLocation> {
  // A missing key yields no includes, but a present non-array value fails the whole section
  // through check.
  val feeds = wholeJson["feeds"] ?: return emptyList()
  check(feeds is JsonArray) { "expected the 'feeds' value to be an array, but ${feeds::class.simpleName} found" }
  val parsed = feeds.mapNotNull {
    try {
      check(it is JsonObject) { "expected an element in the 'feeds' array to be an object, but ${it::class.simpleName} found" }
      val url = it["url"].asString()
      // Locations with an empty url are dropped without a log line.
      if (url.isNotEmpty()) {
        val auth = it["auth"]?.let { json.decodeFromJsonElement<Authenticator>(it) }
        locationMapper(
          FeedLocation(
            url = url,
            authenticator = auth
          )
        )
      } else {
        null
      }
    } catch (e: Exception) {
      // Exceptions from decoding the authenticator or from locationMapper also land here, so only
      // that one location is lost.
      logger.warn("Failed to parse one of the feed locations, skipping it", e)
      null
    }
  }
  return parsed
}

private fun parseRemoteFeedItems(
  wholeJson: JsonObject,
  capabilities: Capabilities?,
  osFilter: (String) -> Boolean,
  feedFilter: (RemoteFeedItem) -> Boolean,
  feedMapper: (RemoteFeedItem) -> RemoteFeedItem
): List<RemoteFeedItem> {
  val ret = mutableListOf<RemoteFeedItem>()
  val entries = wholeJson["entries"] ?: return emptyList()
  check(entries is JsonArray) { "expected the 'entries' value to be an array, but ${entries::class.simpleName} found" }
  for (entry in entries) {
    try {
      check(entry is JsonObject) { "expected an element in the 'entries' array to be an object, but ${entry::class.simpleName} found" }

      val os = entry["package", "os"].asString()

      // The OS test runs before the requirement check and full decoding, so rejected entries are
      // never decoded.
      if (!osFilter(os)) continue

      if (capabilities != null) {
        // Missing requirements become an empty object that is still checked; a non-object value
        // throws and the entry is skipped by the catch below.
        val requirements = entry["package", "requirements"]?.jsonObject ?: JsonObject(emptyMap())

        // skip the entry if there are compatibility issues
        val incompatibilities = capabilities.checkCompatibilityIssues(requirements)
        if (incompatibilities.isNotEmpty()) {
          continue
        }
      }

      val read = json.decodeFromJsonElement<RemoteFeedItem>(entry)
      // Mapping happens before filtering, so feedFilter sees the mapped item and the mapped item
      // is what gets stored.
      val filteredItem = feedMapper(read)
      if (!feedFilter(filteredItem)) {
        logger.warn("Failed to parse one of the feed items: filtering feedFilter returns false, skipping it")
        continue
      }
      ret.add(filteredItem)
    } catch (e: Exception) {
      logger.warn("Failed to parse one of the feed items, skipping it", e)
    }
  }
  return ret
}

private fun parseServices(wholeJson: JsonObject): List<Service> {
  // Unlike feeds and entries, a non-array value here is treated as absent rather than as an error.
  val services = wholeJson["services"] as? JsonArray ?: return emptyList()
  return services.mapNotNull {
    try {
      json.decodeFromJsonElement<Service>(it)
    } catch (e: Exception) {
      logger.warn("Failed to parse one of the services, skipping it", e)
      null
    }
  }
}

private fun parseRemotePatches(
  myJson: JsonObject,
  capabilities: Capabilities?,
  osFilter: (String) -> Boolean,
): List<RemotePatchItem> {

  val patches = myJson["patches"] as? JsonArray ?: return emptyList()
  return patches.mapNotNull {
    try {
      // Patches read requirements and os at their top level, not under package, and check
      // requirements before the OS filter, the reverse of entries.
      if (capabilities != null) {
        // skip the entry if there are compatibility issues
        val requirements = it["requirements"]?.jsonObject ?: JsonObject(emptyMap())
        val incompatibilities = capabilities.checkCompatibilityIssues(requirements)
        if (incompatibilities.isNotEmpty()) {
          return@mapNotNull null
        }
      }

      if (!osFilter(it["os"].asString())) return@mapNotNull null
      json.decodeFromJsonElement<RemotePatchItem>(it)
    } catch (e: Exception) {
      logger.warn("Failed to parse one of the patches, skipping it", e)
      null
    }
  }
}

private fun parseProperties(wholeJson: JsonObject): Map<String, String> {
  val properties = wholeJson["properties"] as? JsonArray ?: return emptyMap()
  val result = mutableMapOf<String, String>()
  for (entry in properties) {
    // Pairs lacking a key or value are skipped, blank ones are dropped, and a later duplicate key
    // overwrites an earlier one.
    val key = entry["key"]?.asString() ?: continue
    val value = entry["value"]?.asString() ?: continue
    if (key.isNotBlank() && value.isNotBlank()) {
      result += key to value
    }
  }
  return result
}

private fun parsePoUrls(wholeJson: JsonObject): Map<String, String> {
  // Each value's primitive content becomes the map value; a non-object i18n value or a
  // non-primitive value throws, which parseWholeFeed turns into an empty map.
  return wholeJson["i18n", "gettext_po_urls"]?.jsonObject?.mapValues { it.value.jsonPrimitive.content }
    ?: emptyMap()
}
