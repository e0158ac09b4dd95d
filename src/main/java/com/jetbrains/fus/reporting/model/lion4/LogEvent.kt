/*
 * A serializable usage event whose constructor rejects an empty ids map and whose shouldMerge
 * decides whether a following event repeats this one. Merging ignores time and group state, and it
 * hands the action check to LogEventAction.shouldMerge, which compares id and data but not count.
 */
package com.jetbrains.fus.reporting.model.lion4

import com.jetbrains.fus.reporting.model.exceptions.FusReportingException
import com.jetbrains.fus.reporting.model.lion3.EventDataSerializer
import kotlinx.serialization.Serializable

/**
 * A store for the structure of metric event produced by group recorder.
 */
@Serializable
data class LogEvent @JvmOverloads constructor(
    val recorder: FusRecorder,
    val product: String,
    val ids: Map<String, String>,
    val internal: Boolean,
    val time: Long,
    val build: String,
    val session: String?,
    val group: LogEventGroup,
    val bucket: Int,
    val event: LogEventAction,
    val system_data: LogEventSystemData? = null,
    val client_data: Map<String, @Serializable(with = EventDataSerializer::class) Any>? = null
) {
    /**
     * Runs on every construction, so a LogEvent with an empty ids map never exists.
     */
    init {
        if (ids.isEmpty()) {
            throw FusReportingException("There should be at least one id in the LogEvent ids.")
        }
    }

    fun shouldMerge(next: LogEvent): Boolean {
        if (recorder != next.recorder) return false
        if (product != next.product) return false
        if (ids != next.ids) return false
        if (internal != next.internal) return false
        if (build != next.build) return false
        if (session != next.session) return false
        // Group is compared by id and version only, so two events that differ only in state still
        // merge.
        if (group.id != next.group.id) return false
        if (group.version != next.group.version) return false
        if (bucket != next.bucket) return false
        if (!event.shouldMerge(next.event)) return false
        if (system_data != next.system_data) return false
        if (client_data != next.client_data) return false

        return true
    }
}
