package com.jetbrains.fus.reporting.model.lion4

/**
 * All fields default to null, so an empty instance equals another empty one.
 */
data class LogEventSystemData @JvmOverloads constructor(
    val system_event_id: String? = null,
    val created: Long? = null,
    val last: Long? = null
)
