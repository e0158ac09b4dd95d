/*
 * Checks feed requirement maps against a map of capability values and returns a message for each
 * condition that is not met. Every value is compared as a string, whatever type the map holds.
 */
package com.jetbrains.toolbox.feed

import com.jetbrains.toolbox.BuildNumber
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Checks feed requirements against the app's capabilities. A requirement names a capability and
 * holds conditions on it: "min"/"max" compare as build numbers, "equals" as text, "one_of" lists
 * the accepted texts. A plain value stands for "equals".
 */
class Query(private val map: Map<String, Any>) {
  /**
   * Returns one message per unmet condition; empty when all are met.
   */
  fun evaluate(requirements: Map<String, JsonElement>): List<String> = requirements.flatMap { (name, requirement) ->
    val actual = map[name]?.toString() ?: return@flatMap listOf("unknown capability '$name'")
    // A requirement that is not an object, such as "2" or true, becomes {"equals": it}. That way
    // every requirement goes through the same operator loop.
    val conditions = when (requirement) {
      is JsonObject -> requirement
      else -> mapOf("equals" to requirement)
    }
    conditions.mapNotNull { (op, expected) ->
      val met = when (op) {
        "min" -> BuildNumber(actual) >= BuildNumber(expected.text())
        "max" -> BuildNumber(actual) <= BuildNumber(expected.text())
        "equals" -> actual == expected.text()
        "one_of" -> (expected as? JsonArray)?.any { it.text() == actual } ?: false
        else -> false
      }
      // Unknown operators, and "one_of" with a value that is not an array, always count as unmet
      // and always produce a message.
      if (met) null else "'$name' is '$actual', required $op ${expected}"
    }
  }

  /**
   * A primitive gives its raw content, so a JSON string loses its quotes. Objects and arrays fall
   * back to their JSON text.
   */
  private fun JsonElement.text(): String = (this as? JsonPrimitive)?.content ?: toString()
}
