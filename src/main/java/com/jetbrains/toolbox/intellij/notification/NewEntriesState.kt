/*
 * Renders new IDE notifications as a log string on demand, in key order, or NONE when empty.
 */
package com.jetbrains.toolbox.intellij.notification

internal class NewEntriesState(private val newEntries: Map<String, IdeNotification>) : (() -> String) {
  override fun invoke() = """New IDE notifications state: ${
    if (newEntries.isEmpty()) "NONE" else newEntries.toSortedMap().values.joinToString { "\n        $it" }
  }"""
}
