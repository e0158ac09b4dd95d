package com.jetbrains.toolbox.feed

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Serializable step whose commands stay private so callers only see them through getCommands,
 * which merges in the step's environment variables; omitted fields fall back to these defaults.
 */
@Serializable
data class AdditionalInstallStep(
  val id: String,
  val enabled: Boolean = true,
  val progress: Progress = Progress(),
  val required: Boolean = true,
  private val commands: List<Command> = emptyList(),
  @SerialName("intellij") val intellijOptions: IntelliJOptions? = null,
  val additionalEnvironmentVariables: Map<String, String> = emptyMap()
) {
  // Each command gets the step's environment variables added, overriding its own on equal keys.
  fun getCommands(): List<Command> = commands.map {
    // Copies each command rather than changing it, so the stored list keeps its own variables and
    // repeated calls never stack merges.
    it.copy(
      additionalEnvironmentVariables = it.additionalEnvironmentVariables + additionalEnvironmentVariables
    )
  }
}
