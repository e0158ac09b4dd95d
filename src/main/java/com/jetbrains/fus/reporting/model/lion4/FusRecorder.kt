package com.jetbrains.fus.reporting.model.lion4

/** Information about the group recorder
 * @param id Recorder ID
 * @param version Recorder version
 */
data class FusRecorder(
  val id: String,
  val version: Int,
)
