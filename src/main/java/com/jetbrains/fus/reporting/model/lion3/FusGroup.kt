/*
 * Identifies an event group by its id and a version number.
 */
package com.jetbrains.fus.reporting.model.lion3

data class FusGroup(
  val id: String,
  val version: Int
)
