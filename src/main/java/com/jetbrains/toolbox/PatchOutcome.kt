/*
 * Keeps a failed download apart from other patch chain failures.
 */
package com.jetbrains.toolbox

/**
 * What became of the patch chain of an install.
 */
enum class PatchOutcome {
  NO_PATCHES,
  SUCCEEDED,
  FAILED,
  FAILED_DOWNLOAD
}
