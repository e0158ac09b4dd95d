/*
 * Bundles one action with its recorder version, build, session, group and bucket, and stamps it
 * with epoch milliseconds.
 */
package com.jetbrains.fus.reporting.model.lion3

import java.time.Instant

data class FusEvent @JvmOverloads constructor(
  val recorder_version: String,
  val build: BuildNumber,
  val session: String,
  val group: FusGroup,
  val bucket: String,
  val event: FusAction,
  val time: Long = Instant.now().toEpochMilli()
)
