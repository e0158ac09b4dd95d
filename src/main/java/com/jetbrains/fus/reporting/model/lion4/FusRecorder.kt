package com.jetbrains.fus.reporting.model.lion4

import kotlinx.serialization.Serializable

/** Information about the group recorder
 * @param id Recorder ID
 * @param version Recorder version
 */
@Serializable
data class FusRecorder(
  val id: String,
  val version: Int,
)
