// Stand-in for the exceptions of the maker's usage-statistics library
// (com.jetbrains.fus.reporting.model.exceptions), which no registry serves.
package com.jetbrains.fus.reporting.model.exceptions

open class FusReportingException(message: String) : RuntimeException(message)

open class FusReportingValidationException(message: String) : FusReportingException(message)

class FusReportingEmptyReportValidationException : FusReportingValidationException("There should be at least one record in the report")
