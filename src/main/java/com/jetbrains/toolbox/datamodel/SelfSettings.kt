/*
 * Shared timestamp formatter with milliseconds and no zone offset, read in the system default
 * zone.
 */
package com.jetbrains.toolbox.datamodel

import java.time.ZoneId
import java.time.format.DateTimeFormatter

val TOOLBOX_FORMATTER: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss'.'SSS").withZone(ZoneId.systemDefault())
