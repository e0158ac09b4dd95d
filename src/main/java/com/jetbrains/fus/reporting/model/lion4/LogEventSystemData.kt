/*
 * Optional system fields of an event, each defaulting to null when omitted.
 */
package com.jetbrains.fus.reporting.model.lion4

import kotlinx.serialization.Serializable

@Serializable
data class LogEventSystemData @JvmOverloads constructor(
    val system_event_id: String? = null,
    val created: Long? = null,
    val last: Long? = null
)
