/*
 * Holds the validated records of one product and device; construction fails on an empty records
 * list, so every instance, whether built directly or decoded, has a record.
 */
package com.jetbrains.fus.reporting.model.lion3

import com.jetbrains.fus.reporting.model.exceptions.FusReportingEmptyReportValidationException
import kotlinx.serialization.Serializable

/**
 * Validated fus data object, containing product information and the FUS records.
 */
@Serializable(ValidatedFusReportSerializer::class)
data class ValidatedFusReport(
    val product: String,
    val device: String,
    val recorder: String = "FUS",
    val internal: Boolean?,
    val records: Iterable<ValidatedFusRecord>
) {
    init {
        // any() stops at the first element, so this check reads at most one item.
        if (!records.any()) {
            throw FusReportingEmptyReportValidationException()
        }
    }
}
