/*
 * Reads and writes a ValidatedFusRecord as a JSON object holding only an "events" array. It needs
 * a JSON encoder or decoder, and each event goes through LogEvent's serializer using the caller's
 * Json instance, so that instance's settings also apply to events.
 */
package com.jetbrains.fus.reporting.model.lion3

import com.jetbrains.fus.reporting.model.lion4.LogEvent
import com.jetbrains.toolbox.datamodel.jsonArray
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.buildClassSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonEncoder
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject

internal class ValidatedFusRecordSerializer : KSerializer<ValidatedFusRecord> {
    override val descriptor: SerialDescriptor = buildClassSerialDescriptor(
        ValidatedFusRecord::class.java.canonicalName,
    )

    override fun deserialize(decoder: Decoder): ValidatedFusRecord {
        // Any non-JSON format fails with IllegalArgumentException, since decodeJsonElement and
        // decoder.json exist only on JsonDecoder.
        if (decoder !is JsonDecoder) {
            throw IllegalArgumentException("JSON decoder expected")
        }

        val o = decoder.decodeJsonElement().jsonObject
        // A missing "events" key throws NullPointerException at !!, and an empty array reaches the
        // constructor, which rejects it.
        return ValidatedFusRecord(
            events = o["events"]!!
                .jsonArray
                .map { decoder.json.decodeFromJsonElement(LogEvent.serializer(), it) },
        )
    }

    override fun serialize(encoder: Encoder, value: ValidatedFusRecord) {
        if (encoder !is JsonEncoder) {
            throw IllegalArgumentException("JSON encoder expected")
        }

        encoder.encodeJsonElement(
            buildJsonObject {
                // Each event is turned into a JSON element first; "events" is the only key
                // written.
                put("events", jsonArray(value.events.map {
                    encoder.json.encodeToJsonElement(LogEvent.serializer(), it)
                }))
            }
        )
    }
}
