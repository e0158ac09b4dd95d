/*
 * Writes arbitrary event data values as JSON and reads them back, working only with JSON encoders
 * and decoders.
 */
package com.jetbrains.fus.reporting.model.lion3

import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.buildClassSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonEncoder
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive

@Serializer(forClass = Any::class)
internal class EventDataSerializer : KSerializer<Any> {
  override val descriptor: SerialDescriptor = buildClassSerialDescriptor("kotlin.Any")

  override fun deserialize(decoder: Decoder): Any {
    require(decoder is JsonDecoder) { "JSON decoder expected" }
    // Decoding returns the raw JsonElement, so a value read back is not a Kotlin Int, String or
    // Boolean.
    return decoder.decodeJsonElement()
  }

  override fun serialize(encoder: Encoder, value: Any) {
    require(encoder is JsonEncoder) { "JSON encoder expected" }
    // Values other than JSON elements, numbers, strings and booleans, such as lists or nested
    // maps, are written as JSON null without error.
    val res = when (value) {
      is JsonElement -> value
      is Number -> JsonPrimitive(value)
      is String -> JsonPrimitive(value)
      is Boolean -> JsonPrimitive(value)
      else -> JsonNull
    }
    encoder.encodeJsonElement(res)
  }
}
