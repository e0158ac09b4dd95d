/*
 * Small helpers over the shared JSON format. Lenient readers turn a missing or mistyped element
 * into a default, a parser insists on an object, and toJsonElement converts plain Kotlin values
 * into JSON elements, which the map writers and json() rely on.
 */
package com.jetbrains.toolbox.datamodel

import java.time.Instant
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.intOrNull

/**
 * Shared JSON format of feeds, feed markers and caches: lenient, unknown keys ignored, defaults
 * written.
 */
val jsonx: Json = Json(builderAction = ParserJsonConfig)

/** The string content of a JSON primitive; [default] for null, JSON null, objects and arrays. */
fun JsonElement?.asString(default: String = ""): String =
    (this as? JsonPrimitive)?.takeUnless { it is JsonNull }?.content ?: default

/**
 * A primitive whose content isn't a boolean, or any element that isn't a primitive, gives
 * [default].
 */
fun JsonElement?.toBool(default: Boolean = false): Boolean = (this as? JsonPrimitive)?.booleanOrNull ?: default

/**
 * A primitive that doesn't hold a whole number in Int range, such as 1.5 or letters, gives
 * [default]; a quoted "42" still reads as 42.
 */
fun JsonElement?.toInt(default: Int = 0): Int = (this as? JsonPrimitive)?.intOrNull ?: default

/** The element as an object; an empty object when it is anything else. */
fun JsonElement?.toObject(): JsonObject = this as? JsonObject ?: JsonObject(emptyMap())

/**
 * Decodes the bytes as UTF-8 and then parses them. Malformed JSON throws from the parser, while
 * valid JSON that isn't an object fails with an error naming [name].
 */
fun ByteArray.parseJsonObject(name: String): JsonObject =
    jsonx.parseToJsonElement(decodeToString()) as? JsonObject ?: error("JSON object expected in $name")

/**
 * Needs its own JVM name because the extension above compiles to the same
 * parseJsonObject(ByteArray, String) signature.
 */
@JvmName("parseJsonObjectFrom")
fun parseJsonObject(bytes: ByteArray, name: String): JsonObject = bytes.parseJsonObject(name)

fun jsonArray(items: List<JsonElement>): JsonArray = JsonArray(items)

/** Turns strings, numbers, booleans, maps and lists into JSON; null into JSON null. */
fun toJsonElement(value: Any?): JsonElement = when (value) {
    // Map keys become strings through toString, and nested maps and lists convert recursively. Any
    // other type is stored as its toString text, so an Instant becomes a JSON string.
    null -> JsonNull
    is JsonElement -> value
    is String -> JsonPrimitive(value)
    is Number -> JsonPrimitive(value)
    is Boolean -> JsonPrimitive(value)
    is Map<*, *> -> JsonObject(value.entries.associate { (k, v) -> k.toString() to toJsonElement(v) })
    is Iterable<*> -> JsonArray(value.map { toJsonElement(it) })
    else -> JsonPrimitive(value.toString())
}

/**
 * Converts [value] before storing it and returns the element the key held before, or null.
 */
fun MutableMap<String, JsonElement>.put(key: String, value: Any?): JsonElement? = put(key, toJsonElement(value))

operator fun MutableMap<String, JsonElement>.set(key: String, value: Map<String, *>) {
    put(key, toJsonElement(value))
}

/**
 * The cast can't fail, because a map always converts to a JsonObject.
 */
fun Map<String, *>.json(): JsonObject = toJsonElement(this) as JsonObject

fun Instant.toISOString(): String = TOOLBOX_FORMATTER.format(this)
