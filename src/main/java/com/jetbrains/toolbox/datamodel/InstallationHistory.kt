/*
 * Serializable, mutable list of installation history entries, empty by default.
 */
package com.jetbrains.toolbox.datamodel

import kotlinx.serialization.Serializable

@Serializable
data class InstallationHistory(
  val history: MutableList<InstallationHistoryEntry> = mutableListOf()
)
