/*
 * Wraps the Win32 unrestricted-connection query as a no-argument Boolean function.
 */
package com.jetbrains.toolbox.interop.cef

import com.jetbrains.toolbox.interop.Win32Integration

object UnrestrictedConnectionCheck : () -> Boolean {
  override fun invoke() = Win32Integration.isUnrestrictedConnection()
}
