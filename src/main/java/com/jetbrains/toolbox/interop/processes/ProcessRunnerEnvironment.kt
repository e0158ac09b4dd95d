/*
 * Builds the environment for child processes inside a ProcessBuilder. On Windows it swaps in the
 * current user's environment from Win32Integration; on Linux it undoes prefixed overrides. Then it
 * sets TOOLBOX_VERSION and applies caller-supplied variables last, so those win over everything.
 */
package com.jetbrains.toolbox.interop.processes

import com.jetbrains.toolbox.Build
import com.jetbrains.toolbox.OS
import com.jetbrains.toolbox.interop.Win32Integration
import org.tinylog.kotlin.Logger

internal object ProcessRunnerEnvironment {
  private const val prefix = "JETBRAINS_TOOLBOX_"

  private const val UNSET_ENV_VAR_MAGIC_VALUE = "toolboxvarunset0a732ef1e2b11070e7ee9dfcb89ee6e34"
  /**
   * Example: JETBRAINS_TOOLBOX_PATH=/opt/bin becomes PATH=/opt/bin; if the value equals the marker
   * constant, PATH is removed. The prefixed variable is always removed.
   */
  private fun unsetCustomizedEnvironmentVariables(environment: MutableMap<String, String>) {
    // Iterates over a copy of the keys because the map is changed inside the loop.
    for (varName in environment.keys.toList()) {
      if (!varName.startsWith(prefix)) continue
      val varValue = environment[varName].orEmpty()
      environment.remove(varName)
      val originalVarName = varName.removePrefix(prefix)
      when (varValue) {
        UNSET_ENV_VAR_MAGIC_VALUE -> {
          Logger.info { "Unsetting environment variable $originalVarName" }
          environment.remove(originalVarName)
        }
        else -> {
          Logger.info { "Restoring environment variable $originalVarName to its original value $varValue" }
          environment[originalVarName] = varValue
        }
      }
    }
  }

  fun prepareUserEnvironment(
    builder: ProcessBuilder,
    additionalEnvironment: Map<String, String>,
  ): MutableMap<String, String> {

    val environment = builder.environment()

    // Keys missing from the user environment are removed and the rest overwritten. If the lookup
    // fails, the error is logged and the inherited environment is kept.
    if (OS.isWindows) {
      runCatching {
        Win32Integration.getCurrentUserEnvironment()
      }.fold(
        onSuccess = { userEnvironment ->
          environment.keys.minus(userEnvironment.keys).forEach { key ->
            environment.remove(key)
          }
          userEnvironment.forEach { (key, value) ->
            environment[key] = value
          }
          environment.putAll(userEnvironment)
        },
        onFailure = { exception ->
          Logger.error(exception) { "Win32Integration::getCurrentUserEnvironment: ${exception.message}" }
        }
      )
    }
    else if (OS.isLinux) {
      unsetCustomizedEnvironmentVariables(environment)
    }

    environment["TOOLBOX_VERSION"] = Build.buildNumber.toString()
    // Applied after TOOLBOX_VERSION, so callers can override it.
    environment.putAll(additionalEnvironment)
    return environment
  }
}
