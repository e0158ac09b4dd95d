package com.jetbrains.toolbox.feed

import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.serializers.LocalDateTimeIso8601Serializer
import kotlinx.serialization.KSerializer

/**
 * Feed dates are ISO-8601 local date-times without a zone.
 */
object IsoLocalDateTimeSerializer : KSerializer<LocalDateTime> by LocalDateTimeIso8601Serializer
