/*
 * Configures a JSON builder so that encoding also writes properties holding default values.
 */
package com.jetbrains.toolbox

import kotlinx.serialization.json.JsonBuilder

object JsonConfigLambda : (JsonBuilder) -> Unit {
    override fun invoke(it: JsonBuilder) {
        it.encodeDefaults = true
    }
}
