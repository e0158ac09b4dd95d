/*
 * Identifies what to launch: an optional command under the install folder, plus base arguments.
 */
package com.jetbrains.toolbox.managers.launcher

import com.jetbrains.toolbox.feed.ApplicationPackageType

import okio.Path

data class ToolParameters(
  val command: String?,

  val packageType: ApplicationPackageType,

  val installationFolder: Path,

  val arguments: List<String>
)
