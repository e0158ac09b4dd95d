/*
 * Wraps a string map with key lookup that returns null for a missing key.
 */
package com.jetbrains.toolbox.feed

@JvmInline
value class FeedProperties(private val map: Map<String, String>) {
    operator fun get(key: String) = map[key]
}
