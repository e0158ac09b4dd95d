/*
 * Configures a JSON builder so that encoding also writes properties still at their default values.
 */
package com.jetbrains.toolbox

import kotlinx.serialization.json.JsonBuilder

object JsonPrettyPrintedConfigLambda : (JsonBuilder) -> Unit {
    override fun invoke(builder: JsonBuilder) {
        builder.encodeDefaults = true
    }
}
