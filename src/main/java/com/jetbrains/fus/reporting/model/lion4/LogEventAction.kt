/*
 * An event action with a mutable repeat count that starts at 1. shouldMerge matches on id and data
 * only, so actions that differ only in count still compare as mergeable.
 */
package com.jetbrains.fus.reporting.model.lion4

import com.jetbrains.fus.reporting.model.lion3.EventDataSerializer
import kotlinx.serialization.Serializable

@Serializable
data class LogEventAction @JvmOverloads constructor(
    val id: String,
    val data: MutableMap<String, @Serializable(with = EventDataSerializer::class) Any> = HashMap(),
    var count: Int = 1
) {
    fun increment() {
        count++
    }

    fun shouldMerge(next: LogEventAction): Boolean {
        if (id != next.id) return false
        if (data != next.data) return false
        return true
    }
}
