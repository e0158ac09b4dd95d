/*
 * Configures a kotlinx Json builder for compact string output that omits defaults and accepts
 * unknown keys and lenient input.
 */
package com.jetbrains.toolbox.datamodel

import kotlinx.serialization.json.JsonBuilder

internal object StringerJsonConfig : (JsonBuilder) -> Unit {
    override fun invoke(json: JsonBuilder) {
        json.encodeDefaults = false
        json.ignoreUnknownKeys = true
        json.isLenient = true
        json.prettyPrint = false
    }
}
