/*
 * Supplies the fixed error text used when a JBA token cannot be obtained.
 */
package com.jetbrains.toolbox

internal object DefaultTokenFailureMessage : () -> String {
  override fun invoke(): String = "Failed to get JBA token to list secure feed."
}
