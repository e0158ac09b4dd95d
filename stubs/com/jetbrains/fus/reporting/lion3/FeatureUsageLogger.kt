// Stand-in for the maker's usage-statistics logger (com.jetbrains.fus.reporting.lion3
// FeatureUsageLogger, with the event descriptor FusEventId), which no registry serves. Each event is
// validated against its field description and appended as one JSON line (the in-tree lion4
// LogEvent) to the event log file that the program names; nothing is written while disabled.
package com.jetbrains.fus.reporting.lion3

import com.jetbrains.fus.reporting.model.lion3.FusGroup
import com.jetbrains.fus.reporting.model.lion4.FusRecorder
import com.jetbrains.fus.reporting.model.lion4.LogEvent
import com.jetbrains.fus.reporting.model.lion4.LogEventAction
import com.jetbrains.fus.reporting.model.lion4.LogEventGroup
import com.jetbrains.fus.reporting.schema.FieldListDescription
import java.io.File
import java.util.UUID
import kotlinx.serialization.json.Json
import org.tinylog.kotlin.Logger

/** One event: its group, id, whether it records a state (not an occurrence), and its fields. */
class FusEventId<T : FieldListDescription>(val group: FusGroup, val id: String, val state: Boolean, val fields: () -> T)

class FeatureUsageLogger(
    val eventLogFile: File,
    private val product: String,
    private val build: String,
    private val deviceId: String,
    private val internal: Boolean = false,
) {
    @Volatile
    var enabled = true
    private val session = UUID.randomUUID().toString().take(8)
    private val bucket = Math.floorMod(deviceId.hashCode(), 256)

    /** Values fill the event's fields in declaration order. */
    fun <T : FieldListDescription> log(counter: FusEventId<T>, vararg values: Any?) = write(counter) { fill(*values) }

    fun <T : FieldListDescription> logVararg(counter: FusEventId<T>, fill: T.() -> Unit) = write(counter, fill)

    private fun <T : FieldListDescription> write(event: FusEventId<T>, fill: T.() -> Unit) {
        if (!enabled) return
        try {
            val fields = event.fields().apply(fill)
            val line = Json.encodeToString(
                LogEvent.serializer(),
                LogEvent(
                    FusRecorder("FUS", 1), product, mapOf("device" to deviceId), internal, System.currentTimeMillis(), build, session,
                    LogEventGroup(event.group.id, event.group.version, event.state), bucket, LogEventAction(event.id, fields.data.toMutableMap()),
                )
            )
            synchronized(this) {
                eventLogFile.parentFile?.mkdirs()
                eventLogFile.appendText(line + "\n")
            }
        } catch (e: Exception) {
            // statistics never break the action that reports them
            Logger.warn(e, "Event ${event.group.id}.${event.id} not logged: ${e.message}")
        }
    }
}
