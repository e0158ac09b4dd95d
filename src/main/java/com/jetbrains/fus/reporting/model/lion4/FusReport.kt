package com.jetbrains.fus.reporting.model.lion4

import com.jetbrains.fus.reporting.model.exceptions.FusReportingValidationException

/**
 * Data which represents the structure of Fus report model.
 * events - list of recorded events for the report.
 */
data class FusReport(
    val events: List<LogEvent>
) {
    /**
     * Validation runs at construction, so an empty report can never exist; an empty events list
     * throws FusReportingValidationException.
     */
    init {
        if (events.isEmpty()) {
            throw FusReportingValidationException("There should be at least one event in the report")
        }
    }
}
