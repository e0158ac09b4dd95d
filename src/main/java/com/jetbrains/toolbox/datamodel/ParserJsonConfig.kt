/*
 * Configures a kotlinx Json builder for compact parsing that accepts unknown keys and lenient
 * syntax and encodes default values.
 */
package com.jetbrains.toolbox.datamodel

import kotlinx.serialization.json.JsonBuilder

internal object ParserJsonConfig : (JsonBuilder) -> Unit {
    override fun invoke(json: JsonBuilder) {
        json.encodeDefaults = true
        json.ignoreUnknownKeys = true
        json.isLenient = true
        json.prettyPrint = false
    }
}
