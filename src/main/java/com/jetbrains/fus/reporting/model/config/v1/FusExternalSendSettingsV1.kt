package com.jetbrains.fus.reporting.model.config.v1

/** Describes settings for external sending recorder data */
data class FusExternalSendSettingsV1(
  val percentTraffic: Int,
  val sendUrl: String,
  val metadataUrl: String,
)
