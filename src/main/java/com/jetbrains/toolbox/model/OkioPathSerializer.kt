/*
 * Converts an okio Path to and from its string form. serialize writes value.toString(), and
 * deserialize parses the decoded string with toPath, so classes such as Channel store paths as
 * plain strings.
 */
package com.jetbrains.toolbox.model

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.buildClassSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import okio.Path
import okio.Path.Companion.toPath

class OkioPathSerializer : KSerializer<Path> {

    override val descriptor: SerialDescriptor = buildClassSerialDescriptor("okio.Path")

    override fun deserialize(decoder: Decoder): Path {
        return decoder.decodeString().toPath()
    }

    override fun serialize(encoder: Encoder, value: Path) {
        encoder.encodeString(value.toString())
    }
}
