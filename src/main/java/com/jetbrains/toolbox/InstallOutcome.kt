/*
 * Lists the three results an installation can report.
 */
package com.jetbrains.toolbox

enum class InstallOutcome {
  ALREADY_HERE,
  SUCCEEDED,
  FAILED
}
