/*
 * Closed set of uninstall outcomes: success, running, or blocked, each with a readable toString;
 * Blocked carries what blocks it.
 */
package com.jetbrains.toolbox.manager.tool

sealed interface UninstallResult {

  object Success : UninstallResult {
    override fun toString(): String = "Success"
  }

  object Running : UninstallResult {
    override fun toString(): String = "Running"
  }

  class Blocked(val by: String) : UninstallResult {
    override fun toString(): String = "Blocked by $by"
  }
}
