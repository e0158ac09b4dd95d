package com.jetbrains.fus.reporting.model.lion4

/**
 * Only id and version take part in event merging; state does not.
 */
data class LogEventGroup(
    val id: String,
    val version: Int,
    val state: Boolean
)
