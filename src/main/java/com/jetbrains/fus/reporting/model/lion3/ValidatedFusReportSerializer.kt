/*
 * Maps ValidatedFusReport to and from a flat JSON object with product, device, recorder, optional
 * internal and a records array, and requires a JSON encoder or decoder. Each record is handed to a
 * ValidatedFusRecordSerializer through the caller's Json instance, so nested events share its
 * settings. Both the report's and each record's non-empty checks run during decoding.
 */
package com.jetbrains.fus.reporting.model.lion3

import com.jetbrains.toolbox.datamodel.asString
import com.jetbrains.toolbox.datamodel.jsonArray
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.buildClassSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonEncoder
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

class ValidatedFusReportSerializer : KSerializer<ValidatedFusReport> {
    /**
     * One instance is reused for every record in both directions; that serializer holds no state.
     */
    private val recordSerializer = ValidatedFusRecordSerializer()

    override val descriptor: SerialDescriptor = buildClassSerialDescriptor(
        ValidatedFusReport::class.java.canonicalName,
    )

    override fun deserialize(decoder: Decoder): ValidatedFusReport {
        if (decoder !is JsonDecoder) {
            throw IllegalArgumentException("JSON decoder expected")
        }

        val o = decoder.decodeJsonElement().jsonObject
        // product, device and records are required, and a missing key throws NullPointerException
        // at !!.
        return ValidatedFusReport(
            product = o["product"]!!.jsonPrimitive.asString(),
            device = o["device"]!!.jsonPrimitive.asString(),
            recorder = o["recorder"]?.jsonPrimitive?.asString() ?: "FUS",
            internal = o["internal"]?.jsonPrimitive?.boolean,
            records = o["records"]!!.jsonArray
                .map {
                    decoder.json.decodeFromJsonElement(recordSerializer, it)
                },
        )
    }

    override fun serialize(encoder: Encoder, value: ValidatedFusReport) {
        if (encoder !is JsonEncoder) {
            throw IllegalArgumentException("JSON encoder expected")
        }

        encoder.encodeJsonElement(
            buildJsonObject {
                put("product", JsonPrimitive(value.product))
                put("device", JsonPrimitive(value.device))
                put("recorder", JsonPrimitive(value.recorder))
                // internal is written only when non-null, so a null value round-trips as an absent
                // key.
                value.internal?.let {
                    put("internal", JsonPrimitive(it))
                }
                put("records", jsonArray(
                    value.records.map {
                        encoder.json.encodeToJsonElement(recordSerializer, it)
                    }
                ))
            }
        )
    }
}
