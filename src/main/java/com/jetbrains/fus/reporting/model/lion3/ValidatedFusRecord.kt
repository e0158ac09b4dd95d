package com.jetbrains.fus.reporting.model.lion3

import com.jetbrains.fus.reporting.model.exceptions.FusReportingValidationException
import com.jetbrains.fus.reporting.model.lion4.LogEvent
import kotlinx.serialization.Serializable

/**
 * NOTE: Validated fus record must be valid data object containing at least one [LogEvent].
 */
@Serializable(ValidatedFusRecordSerializer::class)
data class ValidatedFusRecord(val events: Iterable<LogEvent>) {
    /**
     * Construction fails on an empty iterable, so a decoded record always holds at least one
     * event. The iterable is only probed with any() here and is not copied.
     */
    init {
        if (!events.any()) {
            throw FusReportingValidationException("There should be at least one event in the record")
        }
    }
}
