/*
 * Three outcomes a choice can end in: accepted, skipped or declined.
 */
package com.jetbrains.toolbox

enum class AcceptionLevels {
  ACCEPTED, SKIPPED, DECLINED
}
