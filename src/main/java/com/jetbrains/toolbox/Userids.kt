/*
 * Provides two identifiers persisted through JavaPreferences. The user id is created once as a
 * random UUID. The device id is regenerated whenever the stored value is missing or fails the
 * format check.
 */
package com.jetbrains.toolbox

import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.time.format.DecimalStyle
import java.util.Locale
import java.util.UUID

fun userIdOnMachine(): String =
  JavaPreferences.read("", "user_id_on_machine")
    ?: UUID.randomUUID().toString().also { id -> JavaPreferences.write("", "user_id_on_machine", id) }

fun deviceId(): String {
  val read = JavaPreferences.read("", "device_id")
  return read?.validateOrNull() ?: generateDeviceId()
}

/**
 * Seven digits then a lowercase UUID, the shape generateDeviceId writes.
 */
private fun String.validateOrNull(): String? =
  if (this.matches("[0-9]{7}[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}".toRegex())) this else null

// Device id layout: ddMMyy date, one OS digit, random UUID
private fun generateDeviceId(): String {
  val datePrefy = DateTimeFormatter
    .ofPattern("ddMMyy", Locale.US)
    .withDecimalStyle(DecimalStyle.STANDARD)
    .format(LocalDate.now())
    .let { s -> if (s.matches("[0-9]{6}".toRegex())) s else "000000" }
  // The first true flag wins; on Linux the digit is 3, on an unlisted OS 0.
  val systemId = when(true) {
    OS.isWindows -> 1
    OS.isMac -> 2
    OS.isLinux -> 3
    else -> 0
  }.toString()
  return (datePrefy + systemId + UUID.randomUUID()).also { deviceId ->
    JavaPreferences.write("", "device_id", deviceId)
  }
}
