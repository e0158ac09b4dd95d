/*
 * Hands the capability map to a Query and returns the list of strings its evaluate call yields for
 * the given requirements.
 */
package com.jetbrains.toolbox.feed

import kotlinx.serialization.json.JsonElement

class Capabilities(private val map: Map<String, Any>) {
  fun checkCompatibilityIssues(requirements: Map<String, JsonElement>): List<String> {
    val query = Query(map)
    val issues = query.evaluate(requirements)
    return issues
  }
}
