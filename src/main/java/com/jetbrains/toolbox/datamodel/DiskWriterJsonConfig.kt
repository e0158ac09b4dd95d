/*
 * Configures a kotlinx Json builder for readable output that omits default values and accepts
 * unknown keys and lenient input.
 */
package com.jetbrains.toolbox.datamodel

import kotlinx.serialization.json.JsonBuilder

internal object DiskWriterJsonConfig : (JsonBuilder) -> Unit {
    override fun invoke(json: JsonBuilder) {
        json.encodeDefaults = false
        json.ignoreUnknownKeys = true
        json.isLenient = true
        json.prettyPrint = true
    }
}
