/*
 * Names the two stages: installing and uninstalling.
 */
package com.jetbrains.toolbox

enum class InstallStage {
  Install,
  Uninstall
}
