/*
 * Identifies an event group by id and version, plus a boolean state.
 */
package com.jetbrains.fus.reporting.model.lion4

import kotlinx.serialization.Serializable

@Serializable
data class LogEventGroup(
    val id: String,
    val version: Int,
    val state: Boolean
)
