/*
 * Holds process start options, defaulting to no arguments, no waiting, no background, no extra
 * environment and running as user.
 */
package com.jetbrains.toolbox.managers.launcher

import com.jetbrains.toolbox.interop.Processes

data class ProcessParameters(
  val arguments: List<String> = emptyList(),
  val wait: Boolean = false,
  val background: Boolean = false,
  val additionalEnvironment: Map<String, String> = emptyMap(),
  val asAdmin: Processes.RunAsMode = Processes.RunAsMode.RunAsUser
)
