package com.jetbrains.toolbox.feed

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * This class represents a command to be run
 * @property executable the executable to be run
 * @property arguments the arguments to pass to the executable
 * @property intellijOptions IntelliJ options, serialized as "intellij"
 * @property additionalEnvironmentVariables a map of additional environment variables to provide to the executable
 */
@Serializable
data class Command(
  val executable: String = "",
  val arguments: List<String> = emptyList(),
  @SerialName("intellij") val intellijOptions: IntelliJOptions? = null,
  val additionalEnvironmentVariables: Map<String, String> = emptyMap(),
)
